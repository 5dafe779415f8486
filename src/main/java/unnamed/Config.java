/*
 * Reads key-value settings from a resource. It tries path.txt first, where each line is key=value
 * ending in CR plus one more byte. Otherwise it reads path.dat, where each readUTF record is "key:
 * value". Values are stored as strings in a Hashtable. getInt parses a value with a fallback, and
 * getString returns the key itself when it is missing. split is a separate static helper.
 */
package unnamed;

import gamelib.GameLib;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Config {

    public Hashtable    values = new Hashtable();
    /**
     * True when the .dat fallback was used.
     */
    public boolean      utfFormat;

    public Config(String name) throws IOException {
        this.load(name);
    }

    private void load(String path) throws IOException {
        InputStream resStream;

        // If the .dat is missing too, the stream is null and the first read throws a
        // NullPointerException, which is not an EOFException, so it leaves the constructor.
        if((resStream = GameLib.getResource(path + ".txt")) == null) {
            resStream = GameLib.getResource(path + ".dat");

            this.utfFormat = true;
        }

        DataInputStream resFile = new DataInputStream(resStream);

        String line;

        try {
            // Text input ends at the first empty line, because readLine returns null for it; .dat
            // input ends on EOFException.
            while ((line = Config.readLine(resFile, this.utfFormat)) != null) {
                int indexKey;

                // "TICK=40" gives key TICK and value "40". In .dat, "TICK: 40" skips the colon and
                // the next character, so the value is also "40".
                if ((indexKey = line.indexOf(this.utfFormat ? ':' : '=')) > -1) {
                    String key      =   line.substring(0, indexKey),
                           value    =   line.substring(indexKey + (this.utfFormat ? 2 : 1),
                                                       line.length()
                                       );
                    
                    this.values.put(key, value);
                }
            }
        } catch (EOFException e) {}

        resFile.close();

        System.gc();
    }

    public final String getString(String name) {
        String val;

        if ((val = (String)this.values.get(name)) == null) {
            // A missing key returns the key text itself.
            return name;
        }

        return val;
    }

    public final int getInt(String name, int defaultVal) {
        String val;

        if ((val = (String)this.values.get(name)) == null) {
            return defaultVal;
        }

        int ret;

        try {
            // A value such as "abc" falls back to defaultVal.
            ret = Integer.parseInt(val);
        } catch (Exception e) {
            ret = defaultVal;
        }

        return ret;
    }

    public static final String readLine(DataInputStream stream, boolean utf) throws IOException {
        if (utf) {
            return stream.readUTF();
        } else {
            StringBuffer line = new StringBuffer();

            try {
                byte b;

                // Each byte becomes one char. The byte after the CR, usually LF, is skipped. At
                // end of input the exception is swallowed and the partial line is still returned.
                while ((b = stream.readByte()) != '\r') {
                    line.append((char)b);
                }

                stream.readByte();
            } catch (Exception e) {}

            if (line.length() > 0)
                return line.toString();
            else
                return null;
        }
    }

    /**
     * Counts the separators, then peels fields off the end. "a,b,,c" with ',' gives
     * ["a","b","","c"].
     */
    public static final String[] split(String data, char separator) {
        int vectors = 1;

        for (int l = 0; l < data.length(); l++) {
            if (data.charAt(l) == separator) {
                vectors++;
            }
        }

        String[] ret = new String[vectors];

        while (--vectors > 0) {
            ret[vectors] = data.substring(data.lastIndexOf(separator) + 1);

            data = data.substring(0, data.lastIndexOf(separator));
        }

        ret[0] = data;

        return ret;
    }
    
}
