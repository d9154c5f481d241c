/*
 * Checks the zip book helpers against a sample book built in a temporary folder. The main book
 * name comes from the marker entry's folder, and ConfigXmlReader reads its flags from the zip set
 * as BookApplication's storage. The interactive and table XMLs are read out of the zip and parsed
 * into item lists.
 */
package ru.taldenix.pocketschool.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.SampleBook;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.dto.items.TableItem;

@RunWith(RobolectricTestRunner.class)
public class SampleBookZipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsMainNameConfigAndIndexXmls() throws Exception {
        // SampleBook.build writes the zip into the rule's folder, which JUnit deletes after the
        // test.
        ZipFile zip = new ZipFile(SampleBook.build(folder.getRoot()));
        assertEquals("abc_s01", ZipBookUtils.getMainBookName(zip));
        ZipFile upper = new ZipFile(new File(folder.getRoot(), "upper.zip"));
        ZipParameters entry = new ZipParameters();
        // The name is the part before _BOOK with its case kept, so this entry gives "Abc".
        entry.setFileNameInZip("Abc_BOOK/ubk.pdf"); // the marker in another letter case
        entry.setSourceExternalStream(true);
        // A single byte is enough, since only the entry's name is looked at.
        upper.addStream(new ByteArrayInputStream(new byte[1]), entry);
        assertEquals("Abc", ZipBookUtils.getMainBookName(upper));

        // ConfigXmlReader reads from this shared field, so the field must be set before load() is
        // called.
        BookApplication.getInstance().storage = zip;
        ConfigXmlReader config = ConfigXmlReader.getInstance();
        config.load();
        assertTrue(config.fullBack);
        assertEquals(3, config.materialWindow);

        String intXml = ZipBookUtils.getInteractiveXml(zip);
        assertEquals(XMLParseHelper.ResourceType.TYPE_FILE_NORMAL_NEW, XMLParseHelper.getResourceType(intXml));
        // The first item's keyWord and description come from the sample book's interactive XML.
        ArrayList<InteractiveItem> interactives = XMLParseHelper.parseInteractiveContent(intXml);
        assertEquals("Demo", interactives.get(0).keyWord);
        assertEquals("demo1", interactives.get(0).description);

        ArrayList<TableItem> tables = XMLParseHelper.parseTableItems(ZipBookUtils.getTableXml(zip));
        assertEquals("t1.pdf", tables.get(0).path);
    }
}
