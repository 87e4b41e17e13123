/*
 * Stores a list of longs in bytes as comma-separated decimal text and parses it back; an empty
 * list writes zero bytes and reads back as an empty list.
 */
package welrenex;

import java.util.LinkedList;

public class LongListSerializer implements Converter {

    public byte[] serialize(LinkedList<Long> list) {
        return StringUtils.join(list, ",").getBytes();
    }

    public LinkedList<Long> deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return new LinkedList<Long>();

        String s = new String(bytes);

        if (s.trim().equals(""))
            return new LinkedList<Long>();

        // For "5,12" the split gives "5" and "12", which yield [5, 12]; a piece with spaces or
        // non-digits makes Long.parseLong throw NumberFormatException.
        String[] longs = s.split(",");
        LinkedList<Long> ret = new LinkedList<Long>();

        for (String aLong : longs) {
            ret.add(Long.parseLong(aLong));
        }
        return ret;
    }

    @Override
    public Object decode(Object from) {
        return deserialize((byte[]) from);
    }

    @Override
    public Object encode(Object from) {
        return serialize((LinkedList<Long>) from);
    }
}
