/*
 * Robolectric tests that call AppCompatResources, FontResourceParser and PermissionChecker with
 * the app's real resources and check their results. Font XML is fed in as an XmlResourceParser
 * from compiled, which writes the binary form the framework's XmlBlock reads, so attribute lookups
 * by id behave as they do for a res/xml file. Permission results are checked in granted, denied
 * and app-op-denied states set through Robolectric shadows.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Base64;
import android.util.Xml;

import com.albevo.garmevik.AppTestSupport;
import com.albevo.garmevik.R;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.font.FontResourceParser;
import app.resources.AppCompatResources;
import app.util.permission.PermissionChecker;

/** The library-like helper classes, called as a caller would with the app's resources. */
public class LibraryPartsTest extends AppTestSupport {

    @Test
    public void appCompatResourcesGivesColoursByStateAndDrawables() {
        // A selector resource: each state set gets the color of the item it matches.
        ColorStateList selector = AppCompatResources.getColorStateList(app, R.color.abc_primary_text_material_dark);
        assertEquals(0xffffffff, selector.getColorForState(new int[]{android.R.attr.state_enabled}, 0));
        // An empty state set matches a different item from the enabled one.
        assertEquals(0x4dffffff, selector.getColorForState(new int[0], 0));
        // A plain color resource gives a list that is not stateful and whose default is that
        // color.
        ColorStateList plain = AppCompatResources.getColorStateList(app, R.color.material_grey_800);
        assertFalse(plain.isStateful());
        assertEquals(0xff424242, plain.getDefaultColor());

        // Drawables are checked by the resource id Robolectric records for them.
        assertEquals(R.drawable.sound_btn, shadowOf(AppCompatResources.getDrawable(app, R.drawable.sound_btn)).getCreatedFromResId());
    }

    @Test
    public void fontResourceParserReadsFontFilesProviderRequestsAndCertificates() throws Exception {
        Resources res = app.getResources();
        // Two font entries, one with app: attributes and one with android: ones, so both
        // namespaces are read.
        FontResourceParser.FontFileEntry[] fonts = ((FontResourceParser.FontFamilyFiles) FontResourceParser.parse(compiled(
                "<font-family xmlns:app='" + AUTO + "' xmlns:android='" + ANDROID + "'>"
                        + "<font app:fontWeight='300' app:font='@drawable/sound_btn'/>"
                        + "<font android:fontWeight='700' android:fontStyle='1' android:font='@drawable/sound_on_bg'/>"
                        + "</font-family>"), res)).getFonts();
        assertEquals(2, fonts.length);
        assertEquals(300, fonts[0].getWeight());
        assertFalse(fonts[0].isItalic());
        assertEquals(R.drawable.sound_btn, fonts[0].getResourceId());
        // The file name is the resource's path, so it ends in the drawable's file name.
        assertTrue(fonts[0].getFileName(), fonts[0].getFileName().endsWith("sound_btn.png"));
        assertEquals(700, fonts[1].getWeight());
        // fontStyle 1 reads as italic; the first entry sets no style and is not italic.
        assertTrue(fonts[1].isItalic());
        assertEquals(R.drawable.sound_on_bg, fonts[1].getResourceId());

        // The app ships no certificate array; any string array of Base64 items is one.
        int certs = res.getIdentifier("config_forceQueryablePackages", "array", "android");
        String[] items = res.getStringArray(certs);
        // One certificate set per array, holding each item decoded from Base64.
        List<List<byte[]>> read = FontResourceParser.loadCertificates(res, certs);
        assertEquals(1, read.size());
        assertEquals(items.length, read.get(0).size());
        for (int i = 0; i < items.length; i++) {
            assertArrayEquals(Base64.decode(items[i], Base64.DEFAULT), read.get(0).get(i));
        }

        // A font-family with provider attributes yields a provider request instead of a list of
        // files.
        FontResourceParser.FontProviderFamily provider = (FontResourceParser.FontProviderFamily) FontResourceParser.parse(compiled(
                "<font-family xmlns:app='" + AUTO + "' app:fontProviderAuthority='com.example.fonts' app:fontProviderPackage='com.example'"
                        + " app:fontProviderQuery='Sans' app:fontProviderCerts='@android:array/config_forceQueryablePackages'"
                        + " app:fontProviderFetchStrategy='0' app:fontProviderFetchTimeout='2000'/>"), res);
        assertEquals("com.example.fonts", provider.getRequest().getProviderAuthority());
        assertEquals("com.example", provider.getRequest().getProviderPackage());
        assertEquals("Sans", provider.getRequest().getQuery());
        // fontProviderCerts names the same framework array, so the request holds one set with as
        // many certificates as the array has items.
        assertEquals(items.length, provider.getRequest().getCertificates().get(0).size());
        assertEquals(0, provider.getStrategy());
        assertEquals(2000, provider.getTimeoutMs());
    }

    @Test
    public void fontResourceParserRefusesADocumentWithoutStartTag() throws Exception {
        XmlPullParser empty = Xml.newPullParser();
        // Only a declaration and a comment, so no start tag reaches the parser.
        empty.setInput(new StringReader("<?xml version='1.0'?><!-- no font family -->"));
        try {
            FontResourceParser.parse(empty, app.getResources());
            // Reaching this line would mean parse returned without a start tag.
            fail();
        } catch (XmlPullParserException expected) {
            assertEquals("No start tag found", expected.getMessage());
        }
    }

    @Test
    public void permissionCheckerGrantsHeldPermissionsOnly() {
        // Fine location is granted; the camera never is, so it counts as not held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(0, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(-1, PermissionChecker.checkSelfPermission(app, Manifest.permission.CAMERA));
        // Robolectric's AppOpsManager shadow sets the fine-location op to ignored for this app's
        // uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_FINE_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("held, but its app op is off", -2, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String AUTO = "http://schemas.android.com/apk/res-auto";

    /**
     * The XML compiled as aapt compiles a res/xml file, so that attributes resolve against the app's
     * resources: names of android: and app: attributes become attr ids, "@type/name" references,
     * whole numbers integers, anything else strings.
     */
    private XmlResourceParser compiled(String xml) throws Exception {
        Resources res = app.getResources();
        XmlPullParser in = Xml.newPullParser();
        // Namespace processing gives each attribute's namespace URI, which picks android or the
        // app's package for the attr lookup.
        in.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        in.setInput(new StringReader(xml));
        // Elements are kept as flat start and end events in document order; text and other events
        // are dropped.
        List<Object[]> elements = new ArrayList<>(); // {name, attrs by id: {name, type, value}} or {name} for an end
        // The TreeMap keeps attr ids in ascending order, which fixes both their pool order and the
        // resource map order.
        Map<Integer, String> attrNames = new TreeMap<>();
        for (int e = in.next(); e != XmlPullParser.END_DOCUMENT; e = in.next()) {
            if (e == XmlPullParser.END_TAG) {
                elements.add(new Object[]{in.getName()});
            } else if (e == XmlPullParser.START_TAG) {
                Map<Integer, String[]> attrs = new TreeMap<>();
                for (int i = 0; i < in.getAttributeCount(); i++) {
                    // Any namespace other than android, the app one included, is looked up in the
                    // app's package.
                    String pkg = ANDROID.equals(in.getAttributeNamespace(i)) ? "android" : app.getPackageName();
                    int id = res.getIdentifier(in.getAttributeName(i), "attr", pkg);
                    // An id met in several elements is kept once.
                    attrNames.put(id, in.getAttributeName(i));
                    attrs.put(id, new String[]{in.getAttributeName(i), in.getAttributeValue(i)});
                }
                elements.add(new Object[]{in.getName(), attrs});
            }
        }
        // Attr names take the first pool indexes under "attr:id" keys, so pool index i lines up
        // with the i-th id in the resource map. The keys are swapped back for the real names when
        // the pool is written.
        Map<String, Integer> strings = new LinkedHashMap<>(); // attr names first, in id order, for the resource map
        for (Integer id : attrNames.keySet()) {
            strings.put("attr:" + id, strings.size());
        }
        ByteBuffer nodes = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
        for (Object[] element : elements) {
            // Element names, then string values, are appended to the pool after the attr names,
            // each only once.
            int name = strings.computeIfAbsent((String) element[0], s -> strings.size());
            if (element.length == 1) {
                // An end node of 24 bytes: a 16 byte header carrying line number 1, then a
                // namespace field and the name's pool index.
                nodes.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(name);
                continue;
            }
            @SuppressWarnings("unchecked") Map<Integer, String[]> attrs = (Map<Integer, String[]>) element[1];
            // A start node: a 16 byte header, 20 bytes of element fields, then 20 bytes per
            // attribute, so 36 + 20 * n; e.g. two attributes give 76. The two 20s give where the
            // attributes start and how long each one is.
            nodes.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * attrs.size()).putInt(1).putInt(-1)
                    .putInt(-1).putInt(name).putShort((short) 20).putShort((short) 20).putShort((short) attrs.size())
                    .putShort((short) 0).putShort((short) 0).putShort((short) 0);
            // Attributes come out in ascending id order because attrs is a TreeMap.
            for (Map.Entry<Integer, String[]> attr : attrs.entrySet()) {
                String value = attr.getValue()[1];
                int raw = -1, type, data;
                if (value.startsWith("@")) {
                    type = 0x01;
                    // A reference is resolved now to its resource id; e.g. "@drawable/sound_btn"
                    // passes "drawable/sound_btn" to getIdentifier and yields
                    // R.drawable.sound_btn.
                    data = res.getIdentifier(value.substring(1), null, app.getPackageName());
                } else if (value.matches("-?\\d+")) {
                    // Signed whole numbers are stored as integers; e.g. fontWeight '300' becomes
                    // 300.
                    type = 0x10;
                    data = Integer.parseInt(value);
                } else {
                    type = 0x03;
                    // Other text goes into the pool, and both the raw value and the data point at
                    // it; e.g. the provider authority.
                    data = raw = strings.computeIfAbsent(value, s -> strings.size());
                }
                // Each attribute is 20 bytes: namespace, the attr name's pool index through its
                // "attr:id" key, the raw string index, then an 8 byte typed value.
                nodes.putInt(-1).putInt(strings.get("attr:" + attr.getKey())).putInt(raw)
                        .putShort((short) 8).put((byte) 0).put((byte) type).putInt(data);
            }
        }
        List<String> pool = new ArrayList<>();
        for (String s : strings.keySet()) {
            pool.add(s.startsWith("attr:") ? attrNames.get(Integer.valueOf(s.substring(5))) : s);
        }
        int chars = 0;
        for (String s : pool) {
            // Each pool string costs a 2 byte length, 2 bytes per char and a 2 byte terminator;
            // e.g. "font" costs 12.
            chars += 2 + 2 * s.length() + 2;
        }
        // A 28 byte pool header, one 4 byte offset per string, and the chars rounded up to a
        // multiple of 4. E.g. strings of 10 and 4 chars take 24 + 12 = 36 bytes, so 28 + 8 + 36 =
        // 72.
        int poolSize = 28 + 4 * pool.size() + (chars + 3) / 4 * 4;
        // An 8 byte header plus 4 bytes per attr id.
        int mapSize = 8 + 4 * attrNames.size();
        ByteBuffer out = ByteBuffer.allocate(8 + poolSize + mapSize + nodes.position()).order(ByteOrder.LITTLE_ENDIAN);
        // The document header carries the whole size, which is known because the nodes were
        // written first.
        out.putShort((short) 0x0003).putShort((short) 8).putInt(out.capacity());
        // The pool header gives its size, the string count, and where the string data starts,
        // right after the header and the offsets.
        out.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize).putInt(pool.size()).putInt(0).putInt(0)
                .putInt(28 + 4 * pool.size()).putInt(0);
        // Offsets advance by the same 4 + 2 * length as the bytes written below; e.g. lengths 10
        // and 4 give offsets 0 and 24.
        for (int i = 0, at = 0; i < pool.size(); at += 4 + 2 * pool.get(i).length(), i++) {
            out.putInt(at);
        }
        for (String s : pool) {
            out.putShort((short) s.length());
            for (char c : s.toCharArray()) {
                out.putChar(c);
            }
            out.putShort((short) 0);
        }
        // Skips the alignment padding; a new buffer is zero-filled, so the pad bytes are 0.
        out.position(8 + poolSize);
        out.putShort((short) 0x0180).putShort((short) 8).putInt(mapSize);
        // Ids are written in the same ascending order as the "attr:" pool entries, so the i-th id
        // belongs to pool string i.
        for (Integer id : attrNames.keySet()) {
            out.putInt(id);
        }
        out.put(nodes.array(), 0, nodes.position());
        // XmlBlock reads these bytes like a compiled resource file, so the parser it returns
        // resolves attributes by id against the app's resources.
        return new XmlBlock(out.array()).newParser();
    }
}
