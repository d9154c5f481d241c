// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Global: library setup. Init makes a temporary
// folder under the context's cache dir (tmp_path); RemoveTmp deletes the files in it.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    public static boolean debug_mode = false;
    public static String tmp_path;

    public static boolean Init(Context context) {
        File dir = new File(context.getCacheDir(), "pdf_tmp");
        dir.mkdirs();
        tmp_path = dir.getPath();
        return true;
    }

    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) f.delete();
        }
    }
}
