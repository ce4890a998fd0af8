/*
 * Exchanges data with an HTTP stats service through a tree of id-tagged nodes: each operation
 * calls begin, adds outgoing leaf fields with openOutput, and the first lookup (or finish) posts
 * the tree and replaces its children with the decoded response. A bundled resource and server
 * responses share one framing of three seed words, a length, XOR-scrambled node records and a
 * checksum, which readPayload decodes and writePayload produces. All state is static and holds one
 * request at a time, and load supplies the url and appId every request uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RaceStatsClient {
  // Nodes are Object[4]: [0] int[]{id, search cursor}, [1] received bytes,
  // [2] ByteArrayOutputStream for outgoing data, [3] Vector of child nodes.
  private static Object root;
  private static String appId;
  private static String url;
  /**
   * True once the tree holds a decoded payload; while false, every findNode call posts the request
   * first.
   */
  private static boolean succeeded;
  private static String requestType;
  /**
   * X-Status response header, or 400 when the post fails or is not HTTP OK.
   */
  private static int status;
  public static boolean ready;
  /**
   * Sent as the X-User-uid header only when non-null.
   */
  private static String userId;
  
  public static boolean load() {
    DataInputStream source = new DataInputStream(RaceStatsClient.class.getResourceAsStream("/adc"));
    try {
      begin(null);
      // Set before parsing so the lookups below read the resource tree instead of posting; it also
      // means finish never sends here.
      succeeded = true;
      if (readPayload(source)) {
        url = openInput(0).readUTF();
        appId = openInput(1).readUTF();
        ready = true;
      }
    } catch (Exception ignored) {
    }
    finish();
    return ready;
  }
  
  private static void begin(String op) {
    requestType = op;
    succeeded = false;
    // The root's own header is dropped by writePayload, so only its children reach the wire.
    root = newRecord(null, -3);
  }
  
  private static boolean finish() {
    // Posts only if no lookup already did, as for write-only calls such as postBestRaceStats.
    boolean result = succeeded || sendRequest();
    succeeded = false;
    root = null;
    return result;
  }
  
  private static int nodeId(Object node) {
    return ((int[]) ((Object[]) node)[0])[0];
  }
  
  private static DataInputStream openInput(int id) throws IOException {
    return openInput(root, id);
  }
  
  private static Object getNode(int id) {
    return getNode(root, id);
  }
  
  private static DataOutputStream openOutput(int id) {
    return addOutput(root, id);
  }
  
  private static DataInputStream openInput(Object node, int id) throws IOException {
    return new DataInputStream(new ByteArrayInputStream(
    (byte[]) ((Object[]) getNode(node, id)) [1]));
  }
  
  private static Object getNode(Object node, int id) {
    return findNode(node, id, true);
  }
  
  /**
   * Id -1 matches any child and -2 means the id of the child at the saved cursor (meta[1]). A
   * required search restarts from index 0; an optional one continues after the cursor, which is
   * how repeated records are walked.
   */
  private static Object findNode(Object node, int id, boolean required) {
    if (!succeeded) sendRequest();
    Object[] parent = (Object[]) node;
    int[] meta = (int[]) parent[0];
    Vector data = (Vector) parent[3];
    int count = data.size();
    if (count > 0) {
      int index = meta[1];
      int baseId = nodeId(data.elementAt(index));
      if (id == -2) id = baseId;
      // Example: children ids [16, 12, 17, 16] with the cursor at 0 and id -2 become id 16; the
      // scan resumes at index 1 and stops at index 3, saving 3 as the new cursor.
      if (required || index >= count || id != baseId) index = -1;
      while (++index < count) {
        Object current = data.elementAt(index);
        if (id == -1 || nodeId(current) == id) {
          meta[1] = index;
          return current;
        }
      }
    }
    return null;
  }
  
  /**
   * Returns the first child of a table, using its id plus one as the expected record id.
   */
  private static Object firstRecord(Object first) {
    int baseId = 0;
    if (first != null) {
      baseId = nodeId(first);
      first = findNode(first, -1, true);
    }
    return ensureRecord(first, baseId);
  }
  
  private static Object nextRecord(Object previous) {
    int baseId = 0;
    if (previous != null) {
      baseId = nodeId(previous);
      // Continues from the table's cursor to the next child sharing the current child's id; null
      // ends the iteration.
      previous = findNode(previous, -2, false);
    }
    return ensureRecord(previous, baseId);
  }
  
  /**
   * A child whose id is not the table id plus one is wrapped in a new record node with that id, so
   * callers always get a record to search fields in.
   */
  private static Object ensureRecord(Object node, int baseId) {
    if (node != null) {
      int currentId = nodeId(node);
      if (currentId != ++baseId) {
        Vector wrapperData = new Vector();
        wrapperData.addElement(node);
        node = newRecord(null, baseId);
        ((Object[]) node)[3] = wrapperData;
      }
    }
    return node;
  }
  
  /**
   * The leaf goes under the parent's last child when that child has the parent id plus one, so
   * fields written after a record was opened land inside it.
   */
  private static DataOutputStream addOutput(Object parent, int id) {
    Vector parentData = (Vector) ((Object[]) parent)[3];
    int parentNodeId = nodeId(parent);
    Vector childData = parentData;
    int childCount = parentData.size();
    if (childCount > 0) {
      Object lastChild = parentData.lastElement();
      if (nodeId(lastChild) == parentNodeId + 1) {
        childData = (Vector) ((Object[]) lastChild)[3];
      }
    }
    Object[] child;
    // The leaf keeps slot 3 null, which is how serialize tells it from a container.
    childData.addElement(child = new Object[(child = new Object[4]).length]);
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    child[2] = payload;
    int[] meta = new int[2];
    child[0] = meta;
    meta[0] = id;
    return new DataOutputStream(payload);
  }
  
  private static Object newRecord(Object owner, int id) {
    Object[] node = new Object[4];
    node[3] = new Vector();
    int[] meta = new int[2];
    node[0] = meta;
    meta[0] = id;
    if (owner != null) {
      ((Vector) ((Object[]) owner)[3]).addElement(node);
    }
    return node;
  }
  
  private static boolean sendRequest() {
    DataInputStream input = null;
    DataOutputStream output = null;
    succeeded = false;
    status = 400;
    HttpConnection connection = null;
    try {
      (connection = (HttpConnection) Connector.open(url)).setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("X-Ver", "1.0");
      connection.setRequestProperty("X-App-id", appId);
      if (userId != null) {
        connection.setRequestProperty("X-User-uid", userId);
      }
      connection.setRequestProperty("X-R-type", requestType);
      writePayload(output = connection.openDataOutputStream());
      output.close();
      output = null;
      if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
        input = connection.openDataInputStream();
        // An empty body counts as success without touching the tree; otherwise readPayload must
        // pass its checksum.
        succeeded = connection.getLength() == 0 || readPayload(input);
        status = connection.getHeaderFieldInt("X-Status", 400);
      } else {
        status = 400;
      }
    } catch (Exception ignored) {
    } finally {
      if (input != null) try {
        input.close();
      } catch (Exception ignored) {
      }
      if (output != null) try {
        output.close();
      } catch (Exception ignored) {
      }
      if (connection != null) try {
        connection.close();
      } catch (Exception ignored) {
      }
    }
    return succeeded;
  }
  
  /**
   * The seed words are unmasked by squaring and negating seed1 twice, mirroring writePayload. The
   * check word must be non-zero, or the modulo throws ArithmeticException. The input is closed in
   * every case.
   */
  private static boolean readPayload(DataInputStream input) throws IOException {
    try {
      int seed1 = input.readInt();
      int seed2 = input.readInt() ^ (seed1 *= -seed1);
      int check = input.readInt() ^ (seed1 *= -seed1);
      int length;
      if ((length = input.readInt()) < 0 || length > 8192) {
        throw new IOException();
      }
      byte[] payload = new byte[length];
      input.readFully(payload);
      // Bytes are unscrambled from last to first, the same order writePayload scrambles them in.
      while (--length >= 0) {
        seed1 *= seed2;
        payload[length] ^= (seed1 %= check);
      }
      // A mismatch returns false and leaves the current tree as it was.
      if (input.readInt() != Util.checksum(payload, 0)) {
        return false;
      }
      Vector data = new Vector();
      ((Object[]) root)[3] = data;
      readNodes(new DataInputStream(new ByteArrayInputStream(payload)), data, payload.length);
      return true;
    } finally {
      if (input != null) input.close();
    }
  }
  
  /**
   * Each record is a 16-bit unsigned id, a 16-bit body length and the body; for example 00 0C 00
   * 03 followed by three bytes is leaf 12 and consumes 7 bytes of the length.
   */
  private static void readNodes(DataInputStream input, Vector result, int length) throws IOException {
    while (length > 0) {
      Object[] item = new Object[4];
      int[] meta = new int[2];
      item[0] = meta;
      meta[0] = input.readUnsignedShort();
      int byteLength = input.readUnsignedShort();
      length -= byteLength + 4;
      // The high bit of the id marks a container node
      if ((meta[0] & 0x8000) != 0) {
        Vector data = new Vector();
        readNodes(input, data, byteLength);
        item[3] = data;
      } else {
        byte[] buffer = new byte[byteLength];
        input.readFully(buffer);
        item[1] = buffer;
      }
      result.addElement(item);
    }
  }
  
  private static void writePayload(DataOutputStream output) throws IOException {
    Vector buffers = new Vector();
    // serialize emits each node's body before its 4-byte header, so the last buffer is the root
    // header; it and its 4 bytes are removed.
    int length = serialize((Object[]) root, buffers) - 4;
    buffers.removeElementAt(buffers.size() - 1);
    int seed1;
    // Loops until the random seed is odd.
    while (((seed1 = AngleMath.nextRandom()) & 1) == 0) {
    }
    int seed2 = 2796203;
    try {
      output.writeInt(seed1);
      // The masked words decode in readPayload to multiplier 0x7d (125, used below) and modulus
      // seed2.
      output.writeInt(0x7d ^ (seed1 *= -seed1));
      output.writeInt(seed2 ^ (seed1 *= -seed1));
      int check = 0;
      int pos = buffers.size();
      // The checksum is chained over the buffers in stream order before the XOR loop, which
      // changes the buffers in place.
      while (--pos >= 0) {
        check = Util.checksum((byte[]) buffers.elementAt(pos), check);
      }
      pos = -1;
      int count = buffers.size();
      // Walking buffers forward and bytes backward scrambles the stream from its last byte toward
      // its first.
      while (++pos < count) {
        byte[] data = (byte[]) buffers.elementAt(pos);
        int dataLength = data.length;
        while (--dataLength >= 0) {
          seed1 *= 125;
          data[dataLength] ^= (seed1 %= seed2);
        }
      }
      output.writeInt(length);
      pos = buffers.size();
      // Buffers were collected in reverse, so writing them backward puts every header before its
      // body.
      while (--pos >= 0) {
        output.write((byte[]) buffers.elementAt(pos));
      }
      output.writeInt(check);
    } finally {
      if (output != null) try {
        output.close();
      } catch (IOException ignored) {
      }
    }
  }
  
  /**
   * Children are visited last to first and each header is appended after its body; the return
   * value is the node's total size including its 4-byte header.
   */
  private static int serialize(Object[] node, Vector output) throws IOException {
    int result = 0;
    Vector data = (Vector) ((Object[]) node)[3];
    if (data != null) {
      int start = output.size();
      Object[] child;
      int currentId = -1;
      int count = data.size();
      // Compact form: when every child is a record with exactly one field and all those fields
      // share one id, the fields are written directly and the record wrappers are omitted.
      while (--count >= 0 && nodeId(child = (Object[]) data.elementAt(count)) == ((int[]) node[0])[0] + 1) {
        Vector childData = (Vector) child[3];
        if (childData == null || childData.size() != 1) break;
        Object[] grandChild = (Object[]) childData.elementAt(0);
        if (currentId == -1) {
          currentId = nodeId(grandChild);
        } else if (currentId != nodeId(grandChild)) {
          break;
        }
        result += serialize(grandChild, output);
      }
      // The compact scan stopped early, so its buffers are discarded and every child is written in
      // full.
      if (count >= 0) {
        output.setSize(start);
        result = 0;
        for (count = data.size(); --count >= 0; ) {
          result += serialize((Object[]) data.elementAt(count), output);
        }
      }
    } else {
      byte[] temp = ((ByteArrayOutputStream) node[2]).toByteArray();
      output.addElement(temp);
      result = temp.length;
    }
    int id = ((int[]) node[0])[0];
    // Id and length are stored as 16-bit big-endian values; a leaf 19 holding one int gives 00 13
    // 00 04 and returns 8.
    byte[] meta = new byte[4];
    meta[0] = (byte) (id >> 8);
    meta[1] = (byte) id;
    meta[2] = (byte) (result >> 8);
    meta[3] = (byte) result;
    output.addElement(meta);
    return result + 4;
  }
  
  public static int login(String fpid) {
    // Set first so the login request itself carries the X-User-uid header.
    userId = fpid;
    try {
      begin("login");
      openOutput(13).writeUTF(fpid);
      finish();
    } catch (Exception ignored) {
    }
    // Any status but 200, including the 400 used for failed posts, drops the stored user.
    if (status != 200) userId = null;
    return status;
  }
  
  public static void getRaceStats(Vector rows, int rowCount) throws IOException {
    begin("get_race_stats");
    openOutput(19).writeInt(rowCount);
    // This lookup posts the request; a missing table gives null from firstRecord, and no rows are
    // added.
    Object table = getNode(36864);
    Object row = firstRecord(table);
    while (row != null) {
      int rank = openInput(row, 16).readInt();
      String name = openInput(row, 12).readUTF();
      int time = openInput(row, 17).readInt();
      byte own = openInput(row, 18).readByte();
      // Four elements per row: rank, name, time and the flag byte.
      rows.addElement(new Integer(rank));
      rows.addElement(name);
      rows.addElement(new Integer(time));
      rows.addElement(new Integer(own));
      // Advances the table's cursor, not the row's.
      row = nextRecord(table);
    }
    finish();
  }
  
  public static String register(String fpid) {
    try {
      // Cleared so the register request goes out without a user header.
      userId = null;
      begin("register");
      openOutput(12).writeUTF(fpid);
      openOutput(0).writeUTF(appId);
      openOutput(1).writeUTF("1.0.0");
      openOutput(2).writeUTF("Red Pyramid");
      openOutput(3).writeUTF("nokia");
      openOutput(4).writeUTF("s64");
      String value = System.getProperty("microedition.platform");
      // Missing platform properties are sent as the literal text <null>.
      if (value == null) value = "<null>";
      openOutput(5).writeUTF(value);
      value = System.getProperty("microedition.profiles");
      if (value == null) value = "<null>";
      openOutput(6).writeUTF(value);
      value = System.getProperty("microedition.configuration");
      if (value == null) value = "<null>";
      openOutput(7).writeUTF(value);
      value = System.getProperty("microedition.locale");
      if (value == null) value = "<null>";
      openOutput(8).writeUTF(value);
      openOutput(9).writeUTF(appId);
      openOutput(11).writeUTF("int");
      DataInputStream id = openInput(13); // sends the request, which sets the status
      if (status != 201) {
        // Any exception, such as a missing field, leaves userId null, which is then returned.
        userId = id.readUTF();
      }
      finish();
    } catch (Exception ignored) {
    }
    return userId;
  }
  
  public static void postBestRaceStats(int time) throws IOException {
    begin("post_best_race_stats");
    openOutput(17).writeInt(time);
    // The outcome of the send is discarded.
    finish();
  }
}
