package ru.taldenix.pocketschool.tools;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.core.BookUtils;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.ByteOrderMark;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.items.DictionaryItem;

import g9.a_2;

import u8.c_2;

import y8.e_2;

import z8.f_2;

public abstract class ZipBookUtils {

    public static void extractBooks(Context context, c_2 archive) {
        String bookDir = BookUtils.getUserFilesDir(context).getPath();
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String fileName = zipFile.l();
                    String lowerFileName = fileName.toLowerCase();
                    // Case-insensitive substring match: any entry with _book anywhere in its name
                    // qualifies. A ZipException stops the loop, and entries handled before it are
                    // not undone.
                    if (lowerFileName.contains("_book")) {
                        archive.c(zipFile, bookDir);
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("extractBooksFolder", "ZipException: " + ex);
        }
    }

    public static InputStream getDictionaryStream(c_2 archive, String path) {
        BookUtils.log("getDictionaryFileStreamFromZip", "zipFileName: " + path);
        List<DictionaryItem> dictionary;
        dictionary = new ArrayList<>();
        // The dictionary XML is read from the application's storage archive, not from the archive
        // argument.
        String dictionaryXml = getDictionaryXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(dictionaryXml);
        String zipFilePath = path;
        switch (type) {
            case TYPE_OLD:
            case TYPE_FILE_SECTIONED_FLAT:
                dictionary = XMLParseHelper.getDictionaryItems(BookApplication.getInstance().storage);
                break;
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                dictionary = XMLParseHelper.parseDictionaryItems(dictionaryXml);
                break;
            // Other resource types leave the list empty, so path is used unchanged as the file
            // name.
            default:
                break;
        }
        // The first keyword matching path, ignoring case, replaces it with that item's path.
        for (DictionaryItem item : dictionary) {
            if (path.equalsIgnoreCase(item.keyWord)) {
                zipFilePath = item.path;
                break;
            }
        }
        BookUtils.log("getDictionaryFileStreamFromZip", "desiredName: " + zipFilePath);
        return getStreamFromZipByName(archive, zipFilePath, "_dictionary");
    }

    public static e_2 getBookDictionaryStream(c_2 archive, String bookName) {
        BookUtils.log("getStreamFromZipForPath", "bookName: " + bookName);
        // The underscore is kept and bookName must contain one. For "abc_1" this gives "_1" and
        // the path "abc_1_dictionary/dct_1.pdf".
        String originBookName = bookName.substring(bookName.indexOf("_"));
        String zipFilePath = bookName + "_dictionary/dct" + originBookName + ".pdf";
        BookUtils.log("getStreamFromZipForPath", "originBookName: " + originBookName);
        BookUtils.log("getStreamFromZipForPath", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_dictionary");
    }

    static String getDictionaryXml(c_2 archive) {
        return getXmlData(archive, "dct");
    }

    public static String getIntXml(c_2 archive) {
        return getXmlData(archive, "int");
    }

    public static String getMainBookName(c_2 archive) {
        String bookName = null;
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String fileName = zipFile.l();
                    String lowerFileName = fileName.toLowerCase();
                    // The first entry with both _book and pdf in its lowercased name wins. The
                    // prefix is cut from the original-case name, so "Math_book/ch1.pdf" gives
                    // "Math".
                    if (lowerFileName.contains("_book") && lowerFileName.contains("pdf")) {
                        BookUtils.log("getMainBookName", "book dir found: " + fileName);
                        bookName = fileName.substring(0, fileName.indexOf("_book"));
                        break;
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("getMainBookName", "ZipException: " + ex);
        }

        // With no such entry, the name falls back to the archive file name up to its first dot:
        // "math.v2.zip" gives "math".
        return (bookName == null) ? getArchiveBaseName(archive) : bookName;
    }

    private static String getArchiveBaseName(c_2 archive) {
        String archiveFileName = archive.f().getName();
        return archiveFileName.substring(0, archiveFileName.indexOf("."));
    }

    public static e_2 getMultimediaStream(c_2 archive, String zipFilePath) {
        BookUtils.log("getMultimediaStreamFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_media");
    }

    public static e_2 getBookMultimediaStream(c_2 archive, String bookname, String zipFileName) {
        BookUtils.log("getMultimediaStreamFromZip", "bookName: " + bookname);
        BookUtils.log("getMultimediaStreamFromZip", "zipFileName: " + zipFileName);
        String zipFilePath = bookname + "_media/" + zipFileName;
        BookUtils.log("getMultimediaStreamFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_media");
    }

    public static String getMultimediaXml(c_2 archive) {
        return getXmlData(archive, "mmd");
    }

    public static String getMediaPath(String bookname, String fileName) {
        return bookname + "_media/" + fileName;
    }

    private static ArrayList<String> getPdfZipPaths(c_2 archive) {
        ArrayList<String> docPdfFiles = new ArrayList<String>();
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String lowerFileName = zipFile.l().toLowerCase();
                    if (lowerFileName.contains("_book") && lowerFileName.contains("pdf")) {
                        // Names are collected lowercased, and removeBooksFromArchive passes them
                        // on in that form.
                        docPdfFiles.add(lowerFileName);
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("getPdfZipPaths", "ZipException: " + ex);
        }
        return docPdfFiles;
    }

    public static e_2 getStreamFromZip(c_2 archive, String path) {
        BookUtils.log("getStreamFromZip", "zipPath: " + path);
        e_2 fis = null;
        try {
            // Returns null on any failure, with no name-based fallback.
            fis = archive.i(archive.g(path));
        } catch (Exception ex) {
            BookUtils.log("getStreamFromZip", "Exception: " + ex.toString());
        }
        return fis;
    }

    /**
     * The filter runs on the lowercased stored name, while the match runs on the re-decoded one.
     * Encoding to cp850 and decoding with the platform default charset restores names whose stored
     * bytes were in that charset but were read as cp850.
     */
    private static e_2 getStreamFromDosEncodedPath(c_2 archive, String zipFileName, String zipPath) {
        BookUtils.log("getStreamFromZipForDosEncodedPath", "zipFilename: " + zipFileName);
        BookUtils.log("getStreamFromZipForDosEncodedPath", "zipDir: " + zipPath);
        String docZipFile;
        e_2 fileStream = null;
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String lowerFileName = zipFile.l().toLowerCase();
                    if (lowerFileName.contains(zipPath)) {
                        // Entry names may be stored in the DOS cp850 code page
                        docZipFile = new String(zipFile.l().getBytes("cp850")).toLowerCase();
                        String fileName = docZipFile.substring(docZipFile.lastIndexOf("/") + 1);
                        BookUtils.log("getStreamFromZipForDosEncodedPath", fileName);
                        if (fileName.equalsIgnoreCase(zipFileName)) {
                            BookUtils.log("getStreamFromZipForDosEncodedPath", "found: " + lowerFileName);
                            fileStream = archive.i(zipFile);
                            break;
                        }
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("getStreamFromZipForDosEncodedPath", "ZipException: " + ex.toString());
        } catch (UnsupportedEncodingException ex) {
            BookUtils.log("getStreamFromZipForDosEncodedPath", "UnsupportedEncodingException: " + ex.toString());
        }
        return fileStream;
    }

    private static e_2 getStreamFromZipByName(c_2 archive, String zipFileName, String zipPath) {
        BookUtils.log("getStreamFromZipForPath", "zipFilename: " + zipFileName);
        BookUtils.log("getStreamFromZipForPath", "zipDir: " + zipPath);
        String docRemoveFile;
        e_2 fileStream = null;
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String lowerFileName = zipFile.l().toLowerCase();
                    // Only entries whose lowercased name contains the folder marker are
                    // considered. Only their last path segment is compared, ignoring case, so
                    // "Abc_dictionary/Word.pdf" matches "word.pdf". If nothing matches, the cp850
                    // search is tried.
                    if (lowerFileName.contains(zipPath)) {
                    	docRemoveFile = lowerFileName.substring(lowerFileName.lastIndexOf("/") + 1);
                        if (docRemoveFile.equalsIgnoreCase(zipFileName)) {
                            BookUtils.log("getStreamFromZipForPath", "found: " + lowerFileName);
                            fileStream = archive.i(zipFile);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            BookUtils.log("getStreamFromZipForPath", "Exception: " + ex.toString());
        }
        if (fileStream == null)
            return getStreamFromDosEncodedPath(archive, zipFileName, zipPath);
        return fileStream;
    }

    /**
     * Tries the exact path first. On failure, only the last segment is searched under the folder
     * marker: "abc_media/clip.mp4" is looked up as "clip.mp4".
     */
    private static e_2 getStreamWithFallback(c_2 archive, String zipFilePath, String zipPath) {
        BookUtils.log("getStreamFromZipForPath", "zipPath: " + zipFilePath);
        e_2 fileStream = null;
        try {
            fileStream = archive.i(archive.g(zipFilePath));
        } catch (Exception ex) {
            BookUtils.log("getStreamFromZipForPath", "Exception: " + ex.toString());
        }
        if (fileStream == null) {
            String zipFileName = zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1);
            return getStreamFromDosEncodedPath(archive, zipFileName, zipPath);
        }
        return fileStream;
    }

    public static e_2 getTablePdfStream(c_2 archive, String bookname, String zipFileName) {
        BookUtils.log("getTablePdfFileFromZip", "tableName: " + zipFileName);
        BookUtils.log("getTablePdfFileFromZip", "bookName: " + bookname);
        String zipFilePath = bookname + "_table/" + zipFileName;
        BookUtils.log("getTablePdfFileFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_table");
    }

    public static String getTableXml(c_2 archive) {
        return getXmlData(archive, "tbl");
    }

    public static String getTestXml(c_2 archive) {
        return getXmlData(archive, "tst");
    }

    public static long getUncompressedSize(c_2 archive, String filePath) {
        BookUtils.log("getUncompressedSize", "zipPath: " + filePath);
        long size = 0L;
        try {
            size = archive.g(filePath).s();
        } catch (Exception ex) {
            BookUtils.log("getUncompressedSize", "Exception: " + ex.toString());
        }
        // 0 is returned for a failed lookup as well as for an empty entry.
        return size;
    }


    static String getConfigXml(c_2 archive) {
        String data = "";
        try {
            // The name is fixed and exact: only a root-level config.xml is read.
            e_2 fs = archive.i(archive.g("config.xml"));
            a_2 bs = new a_2(fs, false, ByteOrderMark.g);
            byte[] byteData = BookUtils.readStreamToBytes(bs);
            if (byteData != null) {
                // Bytes are decoded with the platform default charset.
                data = new String(byteData);
            }
        } catch (Exception ex) {
            BookUtils.log("getXmlConfig", "Exception: " + ex);
        }

        // Returns an empty string, never null, when reading fails.
        return data;
    }

    /**
     * Returns the first entry whose lowercased name contains "_xml" and typePath and ends in
     * ".xml", or null if none can be read. typePath is a substring match anywhere in the path.
     */
    private static String getXmlData(c_2 archive, String typePath) {
        BookUtils.log("getXmlDataFromZip", "typePath: " + typePath);
        String data = null;
        e_2 fs = null;
        try {
            List<f_2> zipFiles = archive.h();
            if (zipFiles != null) {
                for (f_2 zipFile : zipFiles) {
                    String lowerFileName = zipFile.l().toLowerCase();
                    if (lowerFileName.contains("_xml")
                            && lowerFileName.contains(typePath)
                            && lowerFileName.endsWith(".xml")) {

                        // On a read failure the search goes on with the next matching entry
                        try {
                            BookUtils.log("getXmlDataFromZip", "item found: " + lowerFileName);
                            fs = archive.i(zipFile);
                            a_2 bs = new a_2(fs, false, ByteOrderMark.g);
                            byte[] byteData = BookUtils.readStreamToBytes(bs);
                            if (byteData != null) {
                                data = new String(byteData);
                            }
                            // Returning here still runs the finally block, which closes fs.
                            return data;
                        } catch (Exception ex) {
                            com.google.firebase.crashlytics.a_2.a().c(ex.toString());
                            BookUtils.log("getXmlDataFromZip", "stream exception: " + ex);
                        } finally {
                            if (fs != null) {
                                try {
                                    fs.close();
                                } catch (IOException ex) {
                                    com.google.firebase.crashlytics.a_2.a().c(ex.toString());
                                    BookUtils.log("getXmlDataFromZip", "IOException: " + ex);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            com.google.firebase.crashlytics.a_2.a().c(ex.toString());
            BookUtils.log("getXmlDataFromZip", "Exception: " + ex);
        }
        return data;
    }

    public static void removeBooksFromArchive(c_2 archive) {
        ArrayList<String> docPdfFiles = getPdfZipPaths(archive);
        try {
            // An exception stops the loop, and entries not yet reached are left in place.
            for (String docPdfFile : docPdfFiles) {
                archive.m(docPdfFile);
                BookUtils.log("removeBooksFromArchive", "book removed: " + docPdfFile);
            }
        } catch (Exception ex) {
            BookUtils.log("removeBooksFromArchive", "ZipException: " + ex);
        }
    }
}
