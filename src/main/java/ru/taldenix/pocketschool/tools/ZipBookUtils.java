/*
 * Static helpers that find entries in a zip4j book archive by patterns in their lowercased paths.
 * "_book" marks book PDFs, "_xml" plus a type code marks XML descriptions, and "_media", "_table"
 * or "_dictionary" folders hold resources. Stream openers first try an exact entry path. If that
 * yields nothing, they match the last path segment inside the marker folder, with entry names
 * re-read through the cp850 code page. Some methods read XML from the application's storage
 * archive rather than from the archive passed in. Failures are logged and become null, 0 or an
 * empty result instead of being thrown.
 */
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

import org.apache.commons.io.input.BOMInputStream;

import net.lingala.zip4j.core.ZipFile;

import net.lingala.zip4j.io.ZipInputStream;

import net.lingala.zip4j.model.FileHeader;

public abstract class ZipBookUtils {

    /**
     * Extracts every entry whose lowercased name contains "_book" under the user files directory,
     * keeping its archive path. Because the loop sits inside the try, a ZipException skips the
     * remaining entries and can leave a partial extraction.
     */
    public static void extractBooks(Context context, ZipFile archive) {
        String bookDir = BookUtils.getUserFilesDir(context).getPath();
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String fileName = zipFile.getFileName();
                    String lowerFileName = fileName.toLowerCase();
                    if (lowerFileName.contains("_book")) {
                        archive.extractFile(zipFile, bookDir);
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("extractBooksFolder", "ZipException: " + ex);
        }
    }

    /**
     * Resolves a dictionary keyword to an entry name and opens that entry under a "_dictionary"
     * folder. The item list is built from the storage archive's dictionary XML in the way its
     * reported resource type requires. For any other type the list stays empty and path itself is
     * used as the name. The first item whose keyWord equals path, ignoring case, supplies
     * item.path. That name is then compared with the last segment of each entry. The result may be
     * null.
     */
    public static InputStream getDictionaryStream(ZipFile archive, String path) {
        BookUtils.log("getDictionaryFileStreamFromZip", "zipFileName: " + path);
        List<DictionaryItem> dictionary;
        dictionary = new ArrayList<>();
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
            default:
                break;
        }
        // Example: path "Atom" and an item with keyWord "atom" and path "a1.pdf" make the search
        // look for an entry named a1.pdf inside a _dictionary folder.
        for (DictionaryItem item : dictionary) {
            if (path.equalsIgnoreCase(item.keyWord)) {
                zipFilePath = item.path;
                break;
            }
        }
        BookUtils.log("getDictionaryFileStreamFromZip", "desiredName: " + zipFilePath);
        return getStreamFromZipByName(archive, zipFilePath, "_dictionary");
    }

    public static ZipInputStream getBookDictionaryStream(ZipFile archive, String bookName) {
        BookUtils.log("getStreamFromZipForPath", "bookName: " + bookName);
        // Keeps the text from the first underscore onward, underscore included. bookName "phys_7"
        // gives "_7" and the path "phys_7_dictionary/dct_7.pdf". A bookName without an underscore
        // makes substring throw, because indexOf returns -1.
        String originBookName = bookName.substring(bookName.indexOf("_"));
        String zipFilePath = bookName + "_dictionary/dct" + originBookName + ".pdf";
        BookUtils.log("getStreamFromZipForPath", "originBookName: " + originBookName);
        BookUtils.log("getStreamFromZipForPath", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_dictionary");
    }

    static String getDictionaryXml(ZipFile archive) {
        return getXmlData(archive, "dct");
    }

    public static String getInteractiveXml(ZipFile archive) {
        return getXmlData(archive, "int");
    }

    /**
     * Takes the first entry whose lowercased name contains both "_book" and "pdf" and returns the
     * part before "_book" in its original case, so "Phys_Book/p1.pdf" gives "Phys". If there is no
     * such entry, or a ZipException occurs, the archive's own file name is used instead.
     */
    public static String getMainBookName(ZipFile archive) {
        String bookName = null;
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String fileName = zipFile.getFileName();
                    String lowerFileName = fileName.toLowerCase();
                    if (lowerFileName.contains("_book") && lowerFileName.contains("pdf")) {
                        BookUtils.log("getMainBookName", "book dir found: " + fileName);
                        bookName = fileName.substring(0, lowerFileName.indexOf("_book"));
                        break;
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("getMainBookName", "ZipException: " + ex);
        }

        return (bookName == null) ? getArchiveBaseName(archive) : bookName;
    }

    private static String getArchiveBaseName(ZipFile archive) {
        String archiveFileName = archive.getFile().getName();
        // Cuts at the first dot, so "phys.v2.zip" gives "phys". A file name with no dot makes
        // substring throw.
        return archiveFileName.substring(0, archiveFileName.indexOf("."));
    }

    public static ZipInputStream getMultimediaStream(ZipFile archive, String zipFilePath) {
        BookUtils.log("getMultimediaStreamFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_media");
    }

    /**
     * Builds bookname + "_media/" + file name, the same shape getMediaPath returns, and opens it
     * with the name fallback under "_media".
     */
    public static ZipInputStream getBookMultimediaStream(ZipFile archive, String bookname, String zipFileName) {
        BookUtils.log("getMultimediaStreamFromZip", "bookName: " + bookname);
        BookUtils.log("getMultimediaStreamFromZip", "zipFileName: " + zipFileName);
        String zipFilePath = bookname + "_media/" + zipFileName;
        BookUtils.log("getMultimediaStreamFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_media");
    }

    public static String getMultimediaXml(ZipFile archive) {
        return getXmlData(archive, "mmd");
    }

    public static String getMediaPath(String bookname, String fileName) {
        return bookname + "_media/" + fileName;
    }

    /**
     * Names are stored lowercased, and removeBooksFromArchive passes them to removeFile unchanged.
     */
    private static ArrayList<String> getPdfZipPaths(ZipFile archive) {
        ArrayList<String> docPdfFiles = new ArrayList<String>();
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String lowerFileName = zipFile.getFileName().toLowerCase();
                    if (lowerFileName.contains("_book") && lowerFileName.contains("pdf")) {
                        docPdfFiles.add(lowerFileName);
                    }
                }
            }
        } catch (ZipException ex) {
            BookUtils.log("getPdfZipPaths", "ZipException: " + ex);
        }
        return docPdfFiles;
    }

    /**
     * Exact-path lookup with no fallback; returns null when the entry cannot be opened or anything
     * throws.
     */
    public static ZipInputStream getStreamFromZip(ZipFile archive, String path) {
        BookUtils.log("getStreamFromZip", "zipPath: " + path);
        ZipInputStream fis = null;
        try {
            fis = archive.getInputStream(archive.getFileHeader(path));
        } catch (Exception ex) {
            BookUtils.log("getStreamFromZip", "Exception: " + ex.toString());
        }
        return fis;
    }

    /**
     * Opens the header that findDosEncodedHeader returns; null when no entry matches or opening
     * fails.
     */
    private static ZipInputStream getStreamFromDosEncodedPath(ZipFile archive, String zipFileName, String zipPath) {
        ZipInputStream fileStream = null;
        try {
            FileHeader header = findDosEncodedHeader(archive, zipFileName, zipPath);
            if (header != null) {
                fileStream = archive.getInputStream(header);
            }
        } catch (ZipException ex) {
            BookUtils.log("getStreamFromZipForDosEncodedPath", "ZipException: " + ex.toString());
        }
        return fileStream;
    }

    /**
     * Scans the entries whose lowercased path contains the folder marker zipPath. Each candidate's
     * name is encoded to cp850 bytes, decoded again with the platform default charset and
     * lowercased. Its last segment is then compared with zipFileName ignoring case, and the first
     * match wins. An unsupported encoding or a ZipException ends the scan and yields null.
     */
    private static FileHeader findDosEncodedHeader(ZipFile archive, String zipFileName, String zipPath) {
        BookUtils.log("getStreamFromZipForDosEncodedPath", "zipFilename: " + zipFileName);
        BookUtils.log("getStreamFromZipForDosEncodedPath", "zipDir: " + zipPath);
        String docZipFile;
        FileHeader found = null;
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String lowerFileName = zipFile.getFileName().toLowerCase();
                    if (lowerFileName.contains(zipPath)) {
                        // Entry names may be stored in the DOS cp850 code page
                        docZipFile = new String(zipFile.getFileName().getBytes("cp850")).toLowerCase();
                        String fileName = docZipFile.substring(docZipFile.lastIndexOf("/") + 1);
                        BookUtils.log("getStreamFromZipForDosEncodedPath", fileName);
                        if (fileName.equalsIgnoreCase(zipFileName)) {
                            BookUtils.log("getStreamFromZipForDosEncodedPath", "found: " + lowerFileName);
                            found = zipFile;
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
        return found;
    }

    /**
     * Searches by bare file name rather than full path: the first entry inside a zipPath folder
     * whose last segment equals zipFileName, ignoring case, is opened. Any exception ends the
     * scan. Whenever no stream was obtained, the same search is repeated on the
     * cp850-reinterpreted names.
     */
    private static ZipInputStream getStreamFromZipByName(ZipFile archive, String zipFileName, String zipPath) {
        BookUtils.log("getStreamFromZipForPath", "zipFilename: " + zipFileName);
        BookUtils.log("getStreamFromZipForPath", "zipDir: " + zipPath);
        String entryName;
        ZipInputStream fileStream = null;
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String lowerFileName = zipFile.getFileName().toLowerCase();
                    if (lowerFileName.contains(zipPath)) {
                    	entryName = lowerFileName.substring(lowerFileName.lastIndexOf("/") + 1);
                        if (entryName.equalsIgnoreCase(zipFileName)) {
                            BookUtils.log("getStreamFromZipForPath", "found: " + lowerFileName);
                            fileStream = archive.getInputStream(zipFile);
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
     * Tries the exact path first. If that yields no stream, only the last segment is kept and
     * searched for in the zipPath folder. Example: "phys_media/Clip.mp4" falls back to the name
     * "Clip.mp4" inside any entry path that contains "_media".
     */
    private static ZipInputStream getStreamWithFallback(ZipFile archive, String zipFilePath, String zipPath) {
        BookUtils.log("getStreamFromZipForPath", "zipPath: " + zipFilePath);
        ZipInputStream fileStream = null;
        try {
            fileStream = archive.getInputStream(archive.getFileHeader(zipFilePath));
        } catch (Exception ex) {
            BookUtils.log("getStreamFromZipForPath", "Exception: " + ex.toString());
        }
        if (fileStream == null) {
            String zipFileName = zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1);
            return getStreamFromDosEncodedPath(archive, zipFileName, zipPath);
        }
        return fileStream;
    }

    /**
     * Same scheme as the media lookup, using the path bookname + "_table/" + zipFileName and
     * falling back within "_table" folders.
     */
    public static ZipInputStream getTablePdfStream(ZipFile archive, String bookname, String zipFileName) {
        BookUtils.log("getTablePdfFileFromZip", "tableName: " + zipFileName);
        BookUtils.log("getTablePdfFileFromZip", "bookName: " + bookname);
        String zipFilePath = bookname + "_table/" + zipFileName;
        BookUtils.log("getTablePdfFileFromZip", "zipPath: " + zipFilePath);
        return getStreamWithFallback(archive, zipFilePath, "_table");
    }

    public static String getTableXml(ZipFile archive) {
        return getXmlData(archive, "tbl");
    }

    public static String getTestXml(ZipFile archive) {
        return getXmlData(archive, "tst");
    }

    /**
     * Returns 0 whenever the lookup or the size read throws. Callers therefore cannot tell a
     * missing entry from one that holds no data.
     */
    public static long getUncompressedSize(ZipFile archive, String filePath) {
        BookUtils.log("getUncompressedSize", "zipPath: " + filePath);
        long size = 0L;
        try {
            size = archive.getFileHeader(filePath).getUncompressedSize();
        } catch (Exception ex) {
            BookUtils.log("getUncompressedSize", "Exception: " + ex.toString());
        }
        return size;
    }

    /**
     * Size of the entry getMultimediaStream opens for the same path: the exact path first, then
     * the last segment under a "_media" folder. 0 if neither is found.
     */
    public static long getMultimediaSize(ZipFile archive, String zipFilePath) {
        long size = getUncompressedSize(archive, zipFilePath);
        // An entry that exists but holds no data also reads 0 and goes through the name search.
        if (size == 0) {
            String zipFileName = zipFilePath.substring(zipFilePath.lastIndexOf("/") + 1);
            FileHeader header = findDosEncodedHeader(archive, zipFileName, "_media");
            if (header != null) {
                size = header.getUncompressedSize();
            }
        }
        return size;
    }


    /**
     * Reads the fixed root entry "config.xml" and drops a leading UTF-8 byte order mark, so the
     * returned text starts at the XML itself. The rest is decoded with the platform default
     * charset. Any failure is logged and yields an empty string, never null.
     */
    static String getConfigXml(ZipFile archive) {
        String data = "";
        try {
            ZipInputStream fs = archive.getInputStream(archive.getFileHeader("config.xml"));
            BOMInputStream bs = new BOMInputStream(fs, false, ByteOrderMark.UTF_8);
            byte[] byteData = BookUtils.readStreamToBytes(bs);
            if (byteData != null) {
                data = new String(byteData);
            }
        } catch (Exception ex) {
            BookUtils.log("getXmlConfig", "Exception: " + ex);
        }

        return data;
    }

    /**
     * Returns the text of the first entry whose lowercased path contains "_xml" and the type code
     * and ends in ".xml", for example "Phys_XML/tst.xml" for the code "tst". Null means no entry
     * matched or none could be read.
     */
    private static String getXmlData(ZipFile archive, String typePath) {
        BookUtils.log("getXmlDataFromZip", "typePath: " + typePath);
        String data = null;
        ZipInputStream fs = null;
        try {
            List<FileHeader> zipFiles = archive.getFileHeaders();
            if (zipFiles != null) {
                for (FileHeader zipFile : zipFiles) {
                    String lowerFileName = zipFile.getFileName().toLowerCase();
                    if (lowerFileName.contains("_xml")
                            && lowerFileName.contains(typePath)
                            && lowerFileName.endsWith(".xml")) {

                        // On a read failure the search goes on with the next matching entry
                        try {
                            BookUtils.log("getXmlDataFromZip", "item found: " + lowerFileName);
                            fs = archive.getInputStream(zipFile);
                            BOMInputStream bs = new BOMInputStream(fs, false, ByteOrderMark.UTF_8);
                            byte[] byteData = BookUtils.readStreamToBytes(bs);
                            if (byteData != null) {
                                data = new String(byteData);
                            }
                            // The finally block still runs on this return and closes the entry
                            // stream after its bytes have been read. A null byte array returns
                            // null at once, without trying later matches.
                            return data;
                        } catch (Exception ex) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(ex.toString());
                            BookUtils.log("getXmlDataFromZip", "stream exception: " + ex);
                        } finally {
                            if (fs != null) {
                                try {
                                    fs.close();
                                } catch (IOException ex) {
                                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(ex.toString());
                                    BookUtils.log("getXmlDataFromZip", "IOException: " + ex);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(ex.toString());
            BookUtils.log("getXmlDataFromZip", "Exception: " + ex);
        }
        return data;
    }

    /**
     * Entries are removed one at a time, and the first failure stops the loop, leaving the
     * remaining book PDFs in the archive.
     */
    public static void removeBooksFromArchive(ZipFile archive) {
        ArrayList<String> docPdfFiles = getPdfZipPaths(archive);
        try {
            for (String docPdfFile : docPdfFiles) {
                archive.removeFile(docPdfFile);
                BookUtils.log("removeBooksFromArchive", "book removed: " + docPdfFile);
            }
        } catch (Exception ex) {
            BookUtils.log("removeBooksFromArchive", "ZipException: " + ex);
        }
    }
}
