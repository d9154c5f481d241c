/*
 * Reads two book settings from the config.xml entry of the application's storage archive and keeps
 * them on one shared instance. load resets both fields, fetches the XML text through ZipBookUtils
 * and passes it to parseConfigXml, which walks the document with a pull parser. Text inside a
 * keyword element names the setting, and text inside a following data, datax or datay element
 * supplies its value.
 */
package ru.taldenix.pocketschool.tools;

import java.io.IOException;
import java.io.StringReader;

import app.core.BookUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.taldenix.pocketschool.BookApplication;

/**
 * Singleton that holds two settings read from config.xml. A key that is absent, or whose value
 * fails to parse, leaves its field at its default (false and 0), as each load resets them.
 */
public class ConfigXmlReader {
    /**
     * Shared instance, created by the first getInstance call; its fields hold defaults until load
     * runs.
     */
    private static ConfigXmlReader instance;
    private static final String logTag = "a";

    /**
     * Set by the isFullBack keyword; Boolean.parseBoolean gives true only for the text "true" in
     * any letter case.
     */
    public boolean fullBack = false;
    /**
     * Set by the MaterialWindow keyword; stays 0 until load finds a value that parses.
     */
    public int materialWindow;

    private void parseConfigXml(String data) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(data));
            // Moves past START_DOCUMENT so the loop starts at the first real event, normally the
            // root start tag.
            xpp.next();
            int eventType = xpp.getEventType();

            // active is set while inside a data, datax or datay element, activeKeyword while
            // inside a keyword element. eData keeps the last keyword text and is not cleared when
            // an item ends, so a value element without its own keyword applies to the previous
            // keyword.
            boolean active = false;
            boolean activeKeyword = false;
            String eData = "";



                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // -1 stands for any tag not listed, which leaves both flags as they are; item
                    // maps to 0 and has no effect on them either.
                    int tmpType = -1;
                    if(eventType == XmlPullParser.START_TAG) {
                        switch(xpp.getName()){
                            case "item":
                                tmpType=0;
                                break;
                            case "keyword":
                                tmpType=1;
                                break;
                            case "data":
                                tmpType=2;
                                break;
                            case "datax":
                                tmpType=3;
                                break;
                            case "datay":
                                tmpType=4;
                                break;
                        }

                        switch (tmpType) {
                            case 1:
                                activeKeyword=true;
                                break;
                            case 2:
                            case 3:
                            case 4:
                                active = true;
                                break;
                        }

                    } else if(eventType == XmlPullParser.END_TAG) {
                        switch(xpp.getName()){
                            case "item":
                                tmpType=0;
                                break;
                            case "keyword":
                                tmpType=1;
                                break;
                            case "data":
                                tmpType=2;
                                break;
                            case "datax":
                                tmpType=3;
                                break;
                            case "datay":
                                tmpType=4;
                                break;
                        }

                        switch (tmpType) {
                            case 1:
                                activeKeyword=false;
                                break;
                            case 2:
                            case 3:
                            case 4:
                                active = false;
                                break;
                        }

                    } else if(eventType == XmlPullParser.TEXT) {
                        // Example: <keyword>MaterialWindow</keyword><data>12</data> first stores
                        // MaterialWindow in eData, then the data text sets materialWindow to 12.
                        // Whitespace text between elements changes nothing, because neither flag
                        // is set there.
                        String text = xpp.getText();

                        if(activeKeyword)
                            eData = text;
                        if(active) {
                            // The keyword match is exact and case-sensitive, and unknown keywords
                            // are skipped.
                            switch (eData) {
                                case "isFullBack":
                                    fullBack = Boolean.parseBoolean(text);
                                    break;
                                case "MaterialWindow":
                                    // Non-numeric text, including padded text such as " 12",
                                    // throws NumberFormatException, which the last catch logs.
                                    // Parsing stops there, so settings later in the document are
                                    // not read.
                                    materialWindow = Integer.parseInt(text);
                                    break;
                            }
                        }
                    }
                    eventType = xpp.next();
                }
        } catch (XmlPullParserException ex) {
            BookUtils.log(logTag, "XmlPullParserException: " + ex.toString());
        } catch (IOException ex) {
            BookUtils.log(logTag, "IOException: " + ex.toString());
        } catch (Exception ex) {
            BookUtils.log(logTag, "Exception: " + ex.toString());
        }
    }

    public static ConfigXmlReader getInstance() {
        if (instance == null) return instance = new ConfigXmlReader();
        return instance;
    }


    /**
     * Reads config.xml from the application's storage archive and may be called again; each call
     * starts from the defaults, so a book without the keys does not inherit the previous book's.
     */
    public void load() {
        fullBack = false;
        materialWindow = 0;
        // getConfigXml returns an empty string rather than null when the config.xml entry cannot
        // be read.
        String configXml = ZipBookUtils.getConfigXml(BookApplication.getInstance().storage);
        parseConfigXml(configXml);
    }
}
