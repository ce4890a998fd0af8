/*
 * Reads packaged files into byte arrays and decodes them into strings, pixel arrays, byte arrays
 * or images according to the index. Each form is cached in its own table when the mode asks for
 * it. Callers load at once with loadResource or getData, or queue ids with request or requestGroup
 * and drain the queue later with loadRequested. init creates the static tables and must run before
 * any other call. loadTexts changes which line of each text file is returned, and putImage adds
 * images built elsewhere to the object table.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The resource store: entry i is the file /r/i. An id is ((count-1) << 16) | firstIndex;
// mode bit 1 keeps the raw bytes, bit 2 the decoded object.
public final class ResourceLoader {

    private static Hashtable data;
    private static Hashtable objects;
    private static Vector queue;
    private static int language;

    public static void init() {
        data = new Hashtable();
        objects = new Hashtable();
        queue = new Vector();
    }

    public static int groupStart(int group) {
        return group & 0xFFFF;
    }

    public static int groupSize(int group) {
        return (group >>> 16) + 1;
    }

    public static synchronized byte[] readData(int id, int mode) throws IOException {
        // Only the low 16 bits, the first index, name the file, so a group id read here loads just
        // its first entry.
        Integer key = new Integer(id & 0xFFFF);
        byte[] bytes = (byte[]) data.get(key);
        if (bytes == null) {
            // For example, id 0x00020005 reads the file /r/5.
            InputStream in = ResourceLoader.class.getResourceAsStream("/r/" + key);
            if (in == null) {
                throw new IOException("missing resource " + key);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            bytes = out.toByteArray();
        }
        // Bytes already cached are returned and stay cached even when bit 1 is clear.
        if ((mode & 1) != 0) {
            data.put(key, bytes);
        }
        return bytes;
    }

    public static byte[] getData(int id) throws IOException {
        return readData(id, 1);
    }

    public static synchronized Object loadResource(int id, int mode) throws IOException {
        Integer key = new Integer(id & 0xFFFF);
        Object object = objects.get(key);
        if (object == null) {
            // The bytes are read with the same mode, so bit 1 also keeps the raw file after
            // decoding.
            object = decode(key.intValue(), readData(id, mode));
            if ((mode & 2) != 0) {
                objects.put(key, object);
            }
        }
        return object;
    }

    // The kind of an entry is fixed by its index: texts, PNG pictures read as pixels, raw bytes, PNG images
    private static Object decode(int index, byte[] bytes) throws IOException {
        // Each text file holds one line per language, and the line numbered by language (counting
        // from 0) is returned. If the file has fewer lines, indexOf gives -1, start falls back to
        // 0 and counting continues from the top.
        if (index >= 103 && index <= 200) {
            String text = new String(bytes, "UTF-8");
            int start = 0;
            for (int line = 0; line < language; line++) {
                start = text.indexOf('\n', start) + 1;
            }
            int end = text.indexOf('\n', start);
            // A last line without a newline gives end -1, so the rest of the text is taken; trim
            // also drops a carriage return.
            return text.substring(start, end < 0 ? text.length() : end).trim();
        }
        if (index < 3 || (index >= 42 && index <= 60) || index == 64 || index == 65
                || (index >= 82 && index <= 87) || index == 101 || index == 102 || index > 200) {
            return bytes;
        }
        Image image = Image.createImage(bytes, 0, bytes.length);
        if (index == 6 || (index >= 10 && index <= 18) || (index >= 21 && index <= 23)) {
            int w = image.getWidth();
            int h = image.getHeight();
            // The extra last slot holds the width, so a w by h picture gives w*h+1 ARGB ints and
            // its height is (length-1)/width.
            int[] pixels = new int[w * h + 1];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            pixels[w * h] = w;
            return pixels;
        }
        return image;
    }

    public static synchronized void request(int id, int mode) {
        // Entries are id and mode pairs that loadRequested serves first in, first out.
        queue.addElement(new int[] { id, mode });
    }

    public static void requestGroup(int group, int mode) {
        for (int i = groupSize(group); --i >= 0; ) {
            // Entries are queued from the last index to the first; for example, group 0x00020005
            // queues 7, 6 and 5.
            request(groupStart(group) + i, mode);
        }
    }

    public static synchronized void loadRequested() throws IOException {
        // The whole queue is drained while the class lock is held, so request calls from other
        // threads wait until it is empty.
        while (queue.size() > 0) {
            int[] entry = (int[]) queue.elementAt(0);
            queue.removeElementAt(0);
            // Without bit 2 only the bytes are read, which leaves anything behind only when bit 1
            // keeps them.
            if ((entry[1] & 2) != 0) {
                loadResource(entry[0], entry[1]);
            }
            else {
                readData(entry[0], entry[1]);
            }
        }
    }

    public static synchronized void unload(int id, int mode) {
        Integer key = new Integer(id & 0xFFFF);
        if ((mode & 1) != 0) {
            // Raw bytes and decoded objects are dropped independently, so unloading one form
            // leaves the other cached.
            data.remove(key);
        }
        if ((mode & 2) != 0) {
            objects.remove(key);
        }
    }

    public static void unloadGroup(int group, int mode) {
        for (int i = groupSize(group); --i >= 0; ) {
            unload(groupStart(group) + i, mode);
        }
    }

    public static synchronized Image getImage(int id) {
        // The key is used as given, without masking, so run-time image keys above 280 work. The
        // result is null unless the entry was decoded with bit 2 or stored by putImage, and an
        // entry decoded as text or pixels fails the cast.
        return (Image) objects.get(new Integer(id));
    }

    public static synchronized void putImage(int key, Image image) {
        objects.put(new Integer(key), image);
    }

    public static String getText(int id) {
        try {
            // Decodes and caches the text; a failed read gives an empty string instead of an
            // exception.
            return (String) loadResource(id, 2);
        }
        catch (IOException ex) {
            return "";
        }
    }

    // Selects the language of the texts and drops those decoded in the previous one
    public static synchronized void loadTexts(int set, int lang) {
        language = set + lang;
        // Only the decoded strings are dropped, so the next getText decodes again in the new
        // language from cached bytes if they are kept.
        for (int i = 103; i <= 200; i++) {
            objects.remove(new Integer(i));
        }
    }
}
