package app.reader;

/**
 * Holds a flat table of string resource IDs as public static int fields. The fields are not final,
 * so they are not compile-time constants. They cannot be used as switch case labels, and any
 * assignment at run time changes the value every reader sees. The class is abstract and has only
 * static members, so it is never instantiated.
 */
public abstract class StringResourceIds {
    /**
     * Each field name ends in the hexadecimal form of its own value. For example, 0x7f13003a is
     * 0x7f130000 (2131951616) plus 0x3a (58), which gives 2131951674. When renaming a field or
     * changing its value, keep the two in step, or the name will point at the wrong number.
     */
    public static int stringRes7f13003a = 2131951674;
    public static int stringRes7f1300e5 = 2131951845;
    public static int stringRes7f13017f = 2131951999;
    public static int stringRes7f13003b = 2131951675;
    public static int stringRes7f1300e6 = 2131951846;
    public static int stringRes7f130181 = 2131952001;
    public static int stringRes7f13003d = 2131951677;
    public static int stringRes7f1300e7 = 2131951847;
    public static int stringRes7f130182 = 2131952002;
    public static int stringRes7f13003e = 2131951678;
    public static int stringRes7f1300e8 = 2131951848;
    public static int stringRes7f130183 = 2131952003;
    public static int stringRes7f13003f = 2131951679;
    public static int stringRes7f1300e9 = 2131951849;
    public static int stringRes7f130184 = 2131952004;
    public static int stringRes7f130040 = 2131951680;
    public static int stringRes7f1300ea = 2131951850;
    public static int stringRes7f130185 = 2131952005;
    public static int stringRes7f130041 = 2131951681;
    public static int stringRes7f1300eb = 2131951851;
    public static int stringRes7f130186 = 2131952006;
    public static int stringRes7f130042 = 2131951682;
    public static int stringRes7f1300ec = 2131951852;
    /**
     * Across the table the smallest value is 2131951643 (0x7f13001b) and the largest is 2131952007
     * (0x7f130187). The values have gaps, so not every number in that range has a field.
     */
    public static int stringRes7f130187 = 2131952007;
    public static int stringRes7f130043 = 2131951683;
    public static int stringRes7f1300ed = 2131951853;
    public static int stringRes7f130044 = 2131951684;
    public static int stringRes7f1300ee = 2131951854;
    public static int stringRes7f130045 = 2131951685;
    public static int stringRes7f1300ef = 2131951855;
    public static int stringRes7f130046 = 2131951686;
    public static int stringRes7f1300f0 = 2131951856;
    public static int stringRes7f130047 = 2131951687;
    public static int stringRes7f1300f1 = 2131951857;
    public static int stringRes7f130048 = 2131951688;
    public static int stringRes7f1300f2 = 2131951858;
    public static int stringRes7f130049 = 2131951689;
    public static int stringRes7f1300f3 = 2131951859;
    public static int stringRes7f13004a = 2131951690;
    public static int stringRes7f1300f4 = 2131951860;
    public static int stringRes7f13004b = 2131951691;
    public static int stringRes7f1300f5 = 2131951861;
    public static int stringRes7f13004c = 2131951692;
    public static int stringRes7f1300f6 = 2131951862;
    public static int stringRes7f13004d = 2131951693;
    public static int stringRes7f1300f7 = 2131951863;
    public static int stringRes7f130054 = 2131951700;
    public static int stringRes7f1300f8 = 2131951864;
    public static int stringRes7f130055 = 2131951701;
    public static int stringRes7f1300f9 = 2131951865;
    public static int stringRes7f130057 = 2131951703;
    public static int stringRes7f1300fa = 2131951866;
    public static int stringRes7f13005e = 2131951710;
    public static int stringRes7f1300fb = 2131951867;
    public static int stringRes7f13005f = 2131951711;
    public static int stringRes7f1300fc = 2131951868;
    public static int stringRes7f130060 = 2131951712;
    public static int stringRes7f1300fd = 2131951869;
    public static int stringRes7f130061 = 2131951713;
    /**
     * Fields are not declared in numeric order. They come in interleaved runs, and here the
     * sequence jumps from 0x7f130061 to 0x7f13013d and then back to 0x7f13001b. Find a field by
     * its name, not by its position.
     */
    public static int stringRes7f13013d = 2131951933;
    public static int stringRes7f13001b = 2131951643;
    public static int stringRes7f130062 = 2131951714;
    public static int stringRes7f13013e = 2131951934;
    public static int stringRes7f13001c = 2131951644;
    public static int stringRes7f130063 = 2131951715;
    public static int stringRes7f13013f = 2131951935;
    public static int stringRes7f13001d = 2131951645;
    public static int stringRes7f130064 = 2131951716;
    public static int stringRes7f130140 = 2131951936;
    public static int stringRes7f13001e = 2131951646;
    public static int stringRes7f130065 = 2131951717;
    public static int stringRes7f130144 = 2131951940;
    public static int stringRes7f13001f = 2131951647;
    public static int stringRes7f130066 = 2131951718;
    public static int stringRes7f130146 = 2131951942;
    public static int stringRes7f130020 = 2131951648;
    public static int stringRes7f130067 = 2131951719;
    public static int stringRes7f130148 = 2131951944;
    public static int stringRes7f130021 = 2131951649;
    public static int stringRes7f130068 = 2131951720;
    public static int stringRes7f130149 = 2131951945;
    public static int stringRes7f130022 = 2131951650;
    public static int stringRes7f130069 = 2131951721;
    public static int stringRes7f13014a = 2131951946;
    public static int stringRes7f130023 = 2131951651;
    public static int stringRes7f13006a = 2131951722;
    public static int stringRes7f13014b = 2131951947;
    public static int stringRes7f130024 = 2131951652;
    public static int stringRes7f13006b = 2131951723;
    public static int stringRes7f130153 = 2131951955;
    public static int stringRes7f130025 = 2131951653;
    public static int stringRes7f13006c = 2131951724;
    public static int stringRes7f130154 = 2131951956;
    public static int stringRes7f130026 = 2131951654;
    public static int stringRes7f1300a6 = 2131951782;
    public static int stringRes7f130155 = 2131951957;
    public static int stringRes7f130027 = 2131951655;
    public static int stringRes7f1300a7 = 2131951783;
    public static int stringRes7f130156 = 2131951958;
    public static int stringRes7f130028 = 2131951656;
    public static int stringRes7f1300a8 = 2131951784;
    public static int stringRes7f130157 = 2131951959;
    public static int stringRes7f13002c = 2131951660;
    public static int stringRes7f1300a9 = 2131951785;
    public static int stringRes7f13015b = 2131951963;
    public static int stringRes7f13002d = 2131951661;
    public static int stringRes7f1300aa = 2131951786;
    public static int stringRes7f13015c = 2131951964;
    public static int stringRes7f13002e = 2131951662;
    public static int stringRes7f1300ab = 2131951787;
    public static int stringRes7f13015d = 2131951965;
    public static int stringRes7f13002f = 2131951663;
    public static int stringRes7f1300ad = 2131951789;
    public static int stringRes7f13015e = 2131951966;
    public static int stringRes7f130030 = 2131951664;
    public static int stringRes7f1300b5 = 2131951797;
    public static int stringRes7f130160 = 2131951968;
    public static int stringRes7f130031 = 2131951665;
    public static int stringRes7f1300b6 = 2131951798;
    public static int stringRes7f130168 = 2131951976;
    public static int stringRes7f130033 = 2131951667;
    public static int stringRes7f1300b8 = 2131951800;
    public static int stringRes7f13016e = 2131951982;
    public static int stringRes7f130034 = 2131951668;
    public static int stringRes7f1300b9 = 2131951801;
    public static int stringRes7f130170 = 2131951984;
    public static int stringRes7f130035 = 2131951669;
    public static int stringRes7f1300ba = 2131951802;
    public static int stringRes7f13017b = 2131951995;
    public static int stringRes7f130036 = 2131951670;
    public static int stringRes7f1300e1 = 2131951841;
    public static int stringRes7f13017c = 2131951996;
    public static int stringRes7f130037 = 2131951671;
    public static int stringRes7f1300e2 = 2131951842;
    public static int stringRes7f13017d = 2131951997;
    public static int stringRes7f130038 = 2131951672;
    public static int stringRes7f1300e4 = 2131951844;
    public static int stringRes7f13017e = 2131951998;
}
