/*
 * Builds lists and maps of keyword items for a book's dictionary, interactive, multimedia, table
 * and test content from XML text, read with an XmlPullParser. The getXxxItems(ZipFile) methods
 * fetch the XML through ZipBookUtils and join index-matched lists from parseKeywords and
 * getSecondaryTagValues, each of which parses the whole string again with its own parser. The
 * parse methods taking a String instead walk the document once, reading either child elements or
 * attributes of item elements. getResourceType classifies a document by the itemtype attributes of
 * its items, and the ByFolder methods keep the last folder key while scanning, so a folder item
 * must come before its content items. Parse errors are logged or printed, and whatever was built
 * so far is returned.
 */
package ru.taldenix.pocketschool.tools;

import static app.core.BookUtils.log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.taldenix.pocketschool.dto.items.BaseKeywordDescriptionItem;
import ru.taldenix.pocketschool.dto.items.BaseKeywordPathItem;
import ru.taldenix.pocketschool.dto.items.DictionaryItem;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.dto.items.MediaItem;
import ru.taldenix.pocketschool.dto.items.TableItem;
import ru.taldenix.pocketschool.dto.items.TestItem;

import net.lingala.zip4j.core.ZipFile;

/**
 * Has only static members; being abstract, it cannot be instantiated itself.
 */
public abstract class XMLParseHelper {
    /**
     * Tag passed to every log call in this class.
     */
    private final static String TAG = XMLParseHelper.class.getSimpleName();

    /**
     * Reads dictionary entries in element form, where each item is a keyword element plus a path
     * element. A missing dictionary XML gives an empty list rather than null. The list is
     * raw-typed and holds DictionaryItem objects.
     */
    public static ArrayList getDictionaryItems(ZipFile zipArchive){
        ArrayList <BaseKeywordPathItem> dictionaryList = new ArrayList<>();
        String dictionaryXml = ZipBookUtils.getDictionaryXml(zipArchive);
        if(dictionaryXml == null){
            return dictionaryList;
        }

        // Both lists are in document order. Keyword i is paired with path i; a keyword without a
        // path gets an empty one.
        List <String> keyWordsList = parseKeywords(dictionaryXml);
        // This is a second, independent pass over the same string. Alignment with the keyword list
        // depends on getSecondaryTagValues padding with empty strings, not on any shared parser
        // state.
        List <String> pathsList = getSecondaryTagValues(dictionaryXml, "path");

        log(TAG, "dictionary keyWordsList size: "+ keyWordsList.size());
        log(TAG, "dictionary pathsList size: "+ pathsList.size());


        // The loop runs over keywords. Extra paths are ignored.
        for(int i = 0; i < keyWordsList.size(); i++){
            BaseKeywordPathItem dictionaryItem = new DictionaryItem();
            dictionaryItem.keyWord = keyWordsList.get(i);
            // With two items where only the second has a path, pathsList is ["", p2], so keyword 1
            // gets "" and keyword 2 gets p2.
            dictionaryItem.path = pathsList.get(i);
            dictionaryList.add(dictionaryItem);
        }
        return dictionaryList;
    }

    /**
     * Same pairing as getDictionaryItems, but the second list comes from description elements and
     * the items are InteractiveItem objects.
     */
    public static ArrayList getInteractiveItems(ZipFile zipArchive){
        ArrayList <BaseKeywordDescriptionItem> interactiveList = new ArrayList<>();
        String interactiveXml = ZipBookUtils.getInteractiveXml(zipArchive);
        if(interactiveXml == null){
            return interactiveList;
        }

        List <String> keyWordsList = parseKeywords(interactiveXml);
        List <String> descriptionsList = getSecondaryTagValues(interactiveXml, "description");

        log(TAG, "interactive keyWordsList size: "+ keyWordsList.size());
        log(TAG, "interactive descriptionsList size: "+ descriptionsList.size());


        // Indexes descriptionsList by keyword position; a keyword without a description has an
        // empty one there.
        for(int i = 0; i < keyWordsList.size(); i++){
            BaseKeywordDescriptionItem interactiveItem = new InteractiveItem();
            interactiveItem.keyWord = keyWordsList.get(i);
            interactiveItem.description = descriptionsList.get(i);
            interactiveList.add(interactiveItem);
        }
        return interactiveList;
    }

    /**
     * Collects keyword element text in document order, adding one entry per text event read inside
     * a keyword element. An empty keyword element adds nothing. Tag names are matched
     * case-sensitively. Callers use the result as the master index for their parallel lists.
     */
    private static List <String> parseKeywords(String itemBlock) {
        List <String> keywordsList = new ArrayList<>();
        try {
            // Each call builds its own factory and parser, so nothing is shared between passes.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            // True only between a keyword start tag and its end tag; text events outside that
            // window are dropped.
            boolean notSkip = false;

            // skip the first element
            parser.next();

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    // Only keyword changes state. The item and path cases do nothing, and other
                    // names fall through the switch untouched.
                    switch (parser.getName()) {
                        case "item":
                            break;
                        case "keyword":
                            notSkip = true;
                            break;
                        case "path":
                            break;
                    }
                }

                else if(eventType == XmlPullParser.END_TAG) {
                    switch (parser.getName()) {
                        case "item":
                            break;
                        case "keyword":
                            notSkip = false;
                            break;
                        case "path":
                            break;
                    }
                }

                else if(eventType == XmlPullParser.TEXT) {
                    String buf = parser.getText();

                    if(notSkip && buf != null){
                        // Text holding the word CDATA loses its first 8 and last 2 characters, so
                        // a 20-character string keeps characters 8 through 17. Other text is kept
                        // as read.
                        if(buf.contains("CDATA"))
                            keywordsList.add(buf.substring(8, buf.length() -2));
                        else
                            keywordsList.add(buf);
                    }
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // On a parse or read error the loop stops and the keywords read so far are returned,
            // so callers may get a shorter list than the document holds.
            log(TAG, "XmlPullParserException: " + e.toString());
        } catch (IOException e) {
            log(TAG, "IOException: " + e.toString());
        }
        return keywordsList;
    }

    /**
     * Three parallel lists are matched by index; a keyword without a path or type gets an empty
     * one.
     */
    public static ArrayList getMediaItems(ZipFile zipArchive){
        ArrayList <MediaItem> multimediaList = new ArrayList<>();
        String multimediaXml = ZipBookUtils.getMultimediaXml(zipArchive);
        if(multimediaXml == null){
            return multimediaList;
        }

        // These are three separate passes. Types and paths are each padded per keyword by
        // getSecondaryTagValues, so index i refers to the same item in all three lists as long as
        // each value follows its keyword.
        List <String> keyWordsList = parseKeywords(multimediaXml);
        List <String> pathsList = getSecondaryTagValues(multimediaXml, "path");
        List <String> typesList = getSecondaryTagValues(multimediaXml, "type");

        log(TAG, "multimedia keyWordsList size: "+ keyWordsList.size());
        log(TAG, "multimedia pathsList size: "+ pathsList.size());
        log(TAG, "multimedia typesList size: "+ typesList.size());

        for(int i = 0; i < keyWordsList.size(); i++){
            MediaItem multimediaItem = new MediaItem();
            multimediaItem.keyword = keyWordsList.get(i);
            multimediaItem.path = pathsList.get(i);

            // Type matching ignores case: "Animation" becomes "VIDEO", while "audio" is kept as
            // read. The same mapping appears in every media parser here.
            if("animation".equalsIgnoreCase(typesList.get(i))){
                multimediaItem.type = "VIDEO";
            } else {
                multimediaItem.type = typesList.get(i);
            }

            multimediaList.add(multimediaItem);
        }
        return multimediaList;
    }


    /**
     * Groups multimedia items in attribute form by folder. The XML is passed on without a null
     * check. A null string makes the StringReader constructor throw inside
     * parseMediaItemsByFolder's try block, which then returns an empty map.
     */
    public static Map getMediaItemsByFolder(ZipFile zipArchive){
        return parseMediaItemsByFolder(ZipBookUtils.getMultimediaXml(zipArchive));
    }

    /**
     * Layouts that getResourceType can report for a resource XML.
     */
    public enum ResourceType {TYPE_OLD, TYPE_FILE_NORMAL, TYPE_FILE_SECTIONED, TYPE_FILE_NORMAL_NEW, TYPE_FILE_SECTIONED_FLAT}

    /**
     * Scans the item elements, recording which itemtype values occur, then derives the type from
     * those flags. The order of the checks below gives these outcomes. Any item without itemtype
     * gives TYPE_FILE_SECTIONED_FLAT. Otherwise, content together with folder gives
     * TYPE_FILE_SECTIONED, and content without folder gives TYPE_FILE_NORMAL_NEW. No content item
     * at all, even with folders present, leaves TYPE_OLD.
     */
    public static ResourceType getResourceType(String xmlString) {
        boolean hasFolder = false;
        boolean hasContent = false;
        boolean hasSectionedFlat = false;

        ResourceType resource_type = ResourceType.TYPE_OLD;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(xmlString));

            int eventType = parser.getEventType();


            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {


                    // Both the element name and the itemtype value are compared ignoring case, so
                    // itemtype="Content" also sets hasContent.
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String tmpItype = parser.getAttributeValue(null, "itemtype");

                        if ("folder".equalsIgnoreCase(tmpItype))
                            hasFolder = true;

                        if ("content".equalsIgnoreCase(tmpItype))
                            hasContent = true;

                        // An item lacking the attribute outweighs every other flag in the checks
                        // below.
                        if (tmpItype == null)
                            hasSectionedFlat = true;
                    }
                }


                eventType = parser.next();
            }


            // Later checks overwrite earlier ones, so their order decides the result. For example,
            // with content and folder both present, TYPE_FILE_NORMAL is set first and then
            // replaced by TYPE_FILE_SECTIONED.
            if (hasContent)
                resource_type = ResourceType.TYPE_FILE_NORMAL;

            if (hasFolder && hasContent)
                resource_type = ResourceType.TYPE_FILE_SECTIONED;

            if (!hasFolder && hasContent)
                resource_type = ResourceType.TYPE_FILE_NORMAL_NEW;

            if (hasSectionedFlat)
                resource_type = ResourceType.TYPE_FILE_SECTIONED_FLAT;
        } catch (Exception e) {
            // A malformed document is classified from the items read before the error, using the
            // same ordered checks.
            log(TAG, "getResourceType exception: " + e.toString());

            if (hasContent)
                resource_type = ResourceType.TYPE_FILE_NORMAL;

            if (hasFolder && hasContent)
                resource_type = ResourceType.TYPE_FILE_SECTIONED;

            if (!hasFolder && hasContent)
                resource_type = ResourceType.TYPE_FILE_NORMAL_NEW;

            if (hasSectionedFlat)
                resource_type = ResourceType.TYPE_FILE_SECTIONED_FLAT;
        }

        return resource_type;
    }

    /**
     * Returns the text found inside each tag element. The list is padded with one empty string for
     * each keyword whose item showed no tag value before the next keyword started. The padding
     * check runs at each keyword start tag and once after the loop, so a value must come after its
     * keyword to be matched to it. Tag names are compared case-sensitively.
     */
    private static List<String> getSecondaryTagValues(String itemBlock, String tag) {
        List<String> tagValue = new ArrayList<>();
        log(TAG, "getSecondaryTagValues: " + tag);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            boolean notSkip = false;
            // Keywords started so far: a keyword whose item lacks the tag gets an empty value, so
            // callers pairing keyword i with value i stay aligned.
            int keywords = 0;

            // skip the first element
            parser.next();

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    // The post-increment compares the count before this keyword with the number of
                    // values collected. Trace for items (A, pA), (B, none), (C, pC): at B, 1 > 1
                    // is false; at C, 2 > 1 adds "" for B; pC then gives ["pA", "", "pC"].
                    if (parser.getName().equals("keyword") && keywords++ > tagValue.size()) {
                        tagValue.add("");
                    }
                    if (parser.getName().equals(tag)) {
                        notSkip = true;
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(tag)) {
                        notSkip = false;
                    }
                } else if(eventType == XmlPullParser.TEXT) {
                    String buf = parser.getText();

                    // Each text event inside the tag adds one value, stored as read with no CDATA
                    // trimming as in parseKeywords. An empty element such as <path/> yields no
                    // text event, so that item relies on the padding.
                    if(notSkip && buf != null){
                          tagValue.add(buf);
                    }
                }

                eventType = parser.next();
            }
            // Pads the last keyword when its item had no value. Only one entry is added here,
            // because earlier gaps were already filled at the following keyword starts.
            if (keywords > tagValue.size()) {
                tagValue.add("");
            }
        } catch (XmlPullParserException e) {
            log(TAG, "XmlPullParserException: " + e.toString());
        } catch (IOException e) {
            log(TAG, "IOException: " + e.toString());
        }

        return tagValue;
    }

    /**
     * Table counterpart of getDictionaryItems: keyword and path lists are paired by index into
     * TableItem objects.
     */
    public static ArrayList getTableItems(ZipFile zipArchive){
        ArrayList <BaseKeywordPathItem> tableList = new ArrayList<>();
        String tableXml = ZipBookUtils.getTableXml(zipArchive);
        if(tableXml == null){
            return tableList;
        }

        List <String> keyWordsList = parseKeywords(tableXml);
        List <String> pathsList = getSecondaryTagValues(tableXml, "path");

        log(TAG, "tables keyWordsList size: "+ keyWordsList.size());
        log(TAG, "tables pathsList size: "+ pathsList.size());


        for(int i = 0; i < keyWordsList.size(); i++){
            BaseKeywordPathItem tableItem = new TableItem();
            tableItem.keyWord = keyWordsList.get(i);
            tableItem.path = pathsList.get(i);
            tableList.add(tableItem);
        }
        return tableList;
    }

    /**
     * Test counterpart of getInteractiveItems: keyword and description lists are paired by index
     * into TestItem objects.
     */
    public static ArrayList getTestItems(ZipFile zipArchive){
        ArrayList <BaseKeywordDescriptionItem> testList = new ArrayList<>();
        String testXml = ZipBookUtils.getTestXml(zipArchive);
        if(testXml == null){
            return testList;
        }

        List <String> keyWordsList = parseKeywords(testXml);
        List <String> descriptionsList = getSecondaryTagValues(testXml, "description");

        log(TAG, "tests keyWordsList size: "+ keyWordsList.size());
        log(TAG, "tests descriptionsList size: "+ descriptionsList.size());


        for(int i = 0; i < keyWordsList.size(); i++){
            BaseKeywordDescriptionItem testItem = new TestItem();
            testItem.keyWord = keyWordsList.get(i);
            testItem.description = descriptionsList.get(i);
            testList.add(testItem);
        }
        return testList;
    }

    /**
     * Reads attribute-form multimedia XML into a LinkedHashMap from folder keyword to a list of
     * MediaItem, in document order. Each folder item opens a new list, and each content item after
     * it is appended to the most recent folder's list.
     */
    private static Map parseMediaItemsByFolder(String result) {
        Map resultMap = new LinkedHashMap();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));

            // No list is stored under "" at the start. A content item before any folder therefore
            // finds null, the cast and add throw, and the catch returns the map as built so far.
            String currentFolder = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String itemType = parser.getAttributeValue(null, "itemtype");

                        // Matching here is case-sensitive, unlike getResourceType. An item without
                        // itemtype is skipped.
                        if ("folder".equals(itemType)) {
                            currentFolder = parser.getAttributeValue(null, "keyword");
                            ArrayList items = new ArrayList();
                            // A repeated folder keyword replaces the earlier list with a fresh
                            // empty one, dropping the items already collected under it. The key
                            // keeps its first position in the map.
                            resultMap.put(currentFolder, items);
                        } else if ("content".equals(itemType)) {
                            String type = parser.getAttributeValue(null, "type");
                            String path = parser.getAttributeValue(null, "path");
                            String keyword = parser.getAttributeValue(null, "keyword");

                            if ("animation".equalsIgnoreCase(type)) {
                                type = "VIDEO";
                            }

                            MediaItem item = new MediaItem();
                            item.keyword = keyword;
                            item.path = path;
                            item.type = type;
                            ((ArrayList) resultMap.get(currentFolder)).add(item);
                        }

                    }
                }
                eventType = parser.next();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Reads element-form interactive XML into InteractiveItem objects, one per item element,
     * taking keyword and description from child element text. Element names are matched ignoring
     * case. Unlike getInteractiveItems, pairing comes from item nesting rather than list indexes,
     * so a missing element just leaves that field unset.
     */
    public static ArrayList parseInteractiveItems(String result) {
        ArrayList arrayList = new ArrayList();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));

            BaseKeywordDescriptionItem currentItem = null;

            boolean item = false, keyword = false, description =  false;

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    if ("item".equalsIgnoreCase(parser.getName())) {
                        // Each item start replaces currentItem, so the fields read belong to the
                        // latest item opened.
                        currentItem = new InteractiveItem();
                        item = true;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = true;
                    } else if ("description".equalsIgnoreCase(parser.getName())) {
                        description = true;
                    }
                }

                else if(eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        // The item is added at its end tag, so an item cut off by a parse error is
                        // never added.
                        arrayList.add(currentItem);
                        item = false;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = false;
                    } else if ("description".equalsIgnoreCase(parser.getName())) {
                        description = false;
                    }
                }

                else if(eventType == XmlPullParser.TEXT) {
                    String buf = parser.getText();

                    // Text beginning with a newline is ignored: <keyword>\nWord</keyword> sets no
                    // keyword, while <keyword>Word</keyword> does. Within an item, a later text
                    // event for the same field overwrites the earlier one.
                    if(item && !buf.startsWith("\n")){
                        if(keyword)
                            currentItem.keyWord = buf;

                        if(description)
                            currentItem.description = buf;
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Reads element-form multimedia XML and groups MediaItem objects by type in a LinkedHashMap,
     * with keys in order of first appearance. Items are collected first and grouped only after the
     * parse completes.
     */
    public static Map parseMediaItemsByType(String result) {
        Map resultMap = new LinkedHashMap();
        ArrayList<MediaItem> items = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));

            MediaItem currentItem = null;

            boolean item = false, keyword = false, path =  false, type = false;

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    if ("item".equalsIgnoreCase(parser.getName())) {
                        currentItem = new MediaItem();
                        item = true;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = true;
                    } else if ("path".equalsIgnoreCase(parser.getName())) {
                        path = true;
                    } else if ("type".equalsIgnoreCase(parser.getName())) {
                        type = true;
                    }
                }

                else if(eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        items.add(currentItem);
                        item = false;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = false;
                    } else if ("path".equalsIgnoreCase(parser.getName())) {
                        path = false;
                    } else if ("type".equalsIgnoreCase(parser.getName())) {
                        type = false;
                    }
                }

                else if(eventType == XmlPullParser.TEXT) {
                    String buf = parser.getText();

                    if(item && !buf.startsWith("\n")){
                        if(keyword)
                            currentItem.keyword = buf;

                        if(path)
                            currentItem.path = buf;

                        if(type) {
                            // Type text is mapped the same way as in the other media parsers
                            // before storing, so grouping sees VIDEO for animation items.
                            if("ANIMATION".equalsIgnoreCase(buf)) {
                                buf = "VIDEO";
                            }
                            currentItem.type = buf;
                        }
                    }

                }

                eventType = parser.next();
            }


            // Keys are case-sensitive strings, so types VIDEO, animation and audio give {VIDEO:
            // [first, second], audio: [third]}. An item without a type element is grouped under a
            // null key. A parse error skips this loop, leaving the map empty.
            for (MediaItem mi : items) {
                if (resultMap.get(mi.type) == null) {
                    resultMap.put(mi.type, new ArrayList());
                }

                ((ArrayList) resultMap.get(mi.type)).add(mi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Reads attribute-form multimedia XML into a flat list and ignores itemtype, so folder items
     * also become MediaItem objects. A missing attribute leaves that field null. No XML gives an
     * empty list.
     */
    public static ArrayList getSimpleMediaItems(ZipFile zipArchive) {
        ArrayList items = new ArrayList();

        String xmlString = ZipBookUtils.getMultimediaXml(zipArchive);

        if (xmlString == null)
            return items;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(xmlString));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String type = parser.getAttributeValue(null, "type");
                        String path = parser.getAttributeValue(null, "path");
                        String keyword = parser.getAttributeValue(null, "keyword");

                        if ("animation".equalsIgnoreCase(type)) {
                            type = "VIDEO";
                        }

                        MediaItem item = new MediaItem();
                        item.keyword = keyword;
                        item.path = path;
                        item.type = type;

                        items.add(item);
                    }
                }

                eventType = parser.next();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Reads attribute-form dictionary XML into DictionaryItem objects for item elements whose
     * itemtype is exactly content; folder items are skipped.
     */
    public static ArrayList parseDictionaryItems(String itemBlock) {
        ArrayList arrayList = new ArrayList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        // Every item must carry itemtype. Without it the equals call throws, the
                        // catch ends the scan, and only the items before it are returned. The
                        // match is case-sensitive, unlike in getResourceType.
                        if (parser.getAttributeValue(null, "itemtype").equals("content")) {
                            String path = parser.getAttributeValue(null, "path");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordPathItem li = new DictionaryItem();
                            li.path = path;
                            li.keyWord = keyword;
                            arrayList.add(li);
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Interactive counterpart of parseDictionaryItems: content items become InteractiveItem
     * objects built from the keyword and description attributes, with the same itemtype
     * requirement.
     */
    public static ArrayList parseInteractiveContent(String itemBlock) {
        ArrayList arrayList = new ArrayList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        if (parser.getAttributeValue(null, "itemtype").equals("content")) {
                            String description = parser.getAttributeValue(null, "description");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordDescriptionItem li = new InteractiveItem();
                            li.description = description;
                            li.keyWord = keyword;
                            arrayList.add(li);
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Interactive counterpart of parseMediaItemsByFolder, with the same rules: a folder must
     * precede its content, and a repeated folder keyword restarts its list.
     */
    public static Map parseInteractiveItemsByFolder(String result) {
        Map resultMap = new LinkedHashMap();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));
            String currentFolder = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String itemType = parser.getAttributeValue(null, "itemtype");

                        // An item without itemtype is skipped.
                        if ("folder".equals(itemType)) {
                            currentFolder = parser.getAttributeValue(null, "keyword");
                            ArrayList items = new ArrayList();
                            resultMap.put(currentFolder, items);
                        } else if ("content".equals(itemType)) {
                            String description = parser.getAttributeValue(null, "description");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordDescriptionItem item = new InteractiveItem();
                            item.description = description;
                            item.keyWord = keyword;
                            ((ArrayList) resultMap.get(currentFolder)).add(item);
                        }

                    }
                }
                eventType = parser.next();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Table counterpart of parseDictionaryItems, building TableItem objects from the keyword and
     * path attributes of content items.
     */
    public static ArrayList parseTableItems(String itemBlock) {
        ArrayList arrayList = new ArrayList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        if (parser.getAttributeValue(null, "itemtype").equals("content")) {
                            String path = parser.getAttributeValue(null, "path");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordPathItem li = new TableItem();
                            li.path = path;
                            li.keyWord = keyword;
                            arrayList.add(li);
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Test counterpart of parseInteractiveContent, building TestItem objects with the same
     * itemtype requirement.
     */
    public static ArrayList parseTestContent(String itemBlock) {
        ArrayList arrayList = new ArrayList();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(itemBlock));

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        if (parser.getAttributeValue(null, "itemtype").equals("content")) {
                            String description = parser.getAttributeValue(null, "description");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordDescriptionItem li = new TestItem();
                            li.description = description;
                            li.keyWord = keyword;
                            arrayList.add(li);
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Test counterpart of parseInteractiveItemsByFolder, mapping folder keywords to lists of
     * TestItem.
     */
    public static Map parseTestItemsByFolder(String result) {
        Map resultMap = new LinkedHashMap();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));
            String currentFolder = "";
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        String itemType = parser.getAttributeValue(null, "itemtype");

                        // As in the other folder parsers, matching is case-sensitive and items
                        // without itemtype are skipped.
                        if ("folder".equals(itemType)) {
                            currentFolder = parser.getAttributeValue(null, "keyword");
                            ArrayList items = new ArrayList();
                            resultMap.put(currentFolder, items);
                        } else if ("content".equals(itemType)) {
                            String description = parser.getAttributeValue(null, "description");
                            String keyword = parser.getAttributeValue(null, "keyword");
                            BaseKeywordDescriptionItem item = new TestItem();
                            item.description = description;
                            item.keyWord = keyword;
                            ((ArrayList) resultMap.get(currentFolder)).add(item);
                        }

                    }
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Element-form parser for tests, identical in flow to parseInteractiveItems but building
     * TestItem objects. Text starting with a newline is skipped the same way.
     */
    public static ArrayList parseTestItems(String result) {
        ArrayList arrayList = new ArrayList();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));

            BaseKeywordDescriptionItem currentItem = null;

            boolean item = false, keyword = false, description =  false;

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    if ("item".equalsIgnoreCase(parser.getName())) {
                        currentItem = new TestItem();
                        item = true;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = true;
                    } else if ("description".equalsIgnoreCase(parser.getName())) {
                        description = true;
                    }
                }

                else if(eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("item")) {
                        arrayList.add(currentItem);
                        item = false;
                    } else if ("keyword".equalsIgnoreCase(parser.getName())) {
                        keyword = false;
                    } else if ("description".equalsIgnoreCase(parser.getName())) {
                        description = false;
                    }
                }

                else if(eventType == XmlPullParser.TEXT) {
                    String buf = parser.getText();

                    if(item && !buf.startsWith("\n")){
                        if(keyword)
                            currentItem.keyWord = buf;

                        if(description)
                            currentItem.description = buf;
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
