/*
 * Saves a tree of Bundles to last_setup.xml in the app's private files directory and reads it
 * back. saveDefaultConfig writes a blockcalc root that carries the app's version name and holds a
 * formulae-pages element. serializeData fills that element recursively, one element per key.
 * loadDefaultConfig reads the file only when its version attribute equals the running app's
 * version name, then hands the formulae-pages element to parseData. parseData rebuilds the Bundle
 * from element names and from the lowercased type name in each leaf's single attribute. Saving and
 * loading share bcVersionName, set once in the constructor, and the fixed file name that
 * getSaveFilename also resolves.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class FilesUtility {
    Context mContext;
    /**
     * Version name of the installed package; it stays null if the package lookup in the
     * constructor fails. It is written into every saved file and compared on load.
     */
    String bcVersionName;

    public FilesUtility(Context context) {
        mContext = context;
        try {
            bcVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the wrapper's result, which is true whenever it returns at all, because every write
     * failure is thrown instead.
     */
    public boolean saveDefaultConfig(Bundle config_data) {
        return serializeDataWrapper(mContext.getFilesDir(), "last_setup.xml", config_data);
    }

    public String getSaveFilename() {
        File file = new File(mContext.getFilesDir(), "last_setup.xml");
        return file.getAbsolutePath();
    }

    /**
     * Each key becomes an element. A nested Bundle becomes an element with child elements and no
     * attributes. Any other value becomes an element with exactly one attribute, e.g. Integer 3
     * under "n" gives <n integer="3"/>. parseData tells leaf from branch by whether attributes
     * exist. On an exception the data is logged and the failure is thrown on to the caller.
     */
    private XmlSerializer serializeData(XmlSerializer serializer, Bundle config_data) {
        Set<String> tags = config_data.keySet();
        try {
            for (String tag : tags) {
                // Keys mapped to null write nothing, so they are absent after a reload.
                if (config_data.get(tag) == null) { //should not happen
                } else if (config_data.get(tag).getClass() == Bundle.class) {
                    serializer.startTag("", tag);
                    serializeData(serializer, config_data.getBundle(tag));
                    serializer.endTag("", tag);
                } else if (config_data.get(tag).getClass() == MathBlock.ResultFormat.class ||
                           config_data.get(tag).getClass() == MathBlock.Result.class) {
                    //do nothing, will be setup by formula reconstruction
                } else {
                    serializer.startTag("", tag);
                    // The attribute name is the value's simple class name in lower case, e.g.
                    // Double gives "double" and Class gives "class", matching the names parseData
                    // switches on. For a Class value, String.valueOf yields text such as "class
                    // java.lang.String", and parseData cuts off its "class " prefix.
                    serializer.attribute("", config_data.get(tag).getClass().getSimpleName().toLowerCase(),
                            String.valueOf(config_data.get(tag)));
                    serializer.endTag("", tag);
                }
            }
        } catch (Exception e) {
            Log.w("debug : failed serialize data", config_data.toString());
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return serializer;
    }

    private boolean serializeDataWrapper(File directory, String filename, Bundle config_data) {
        XmlSerializer serializer = Xml.newSerializer();
        // FileWriter replaces any existing file. Try-with-resources closes it only after
        // endDocument has finished the tree.
        try (FileWriter writer = new FileWriter(new File(directory, filename))) {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            // Tags close in reverse order of opening. loadDefaultConfig expects exactly blockcalc
            // and then formulae-pages as the first two elements.
            serializer.startTag("", "blockcalc");
            serializer.attribute("", "version", bcVersionName);
            serializer.startTag("", "formulae-pages");
            serializer = serializeData(serializer, config_data);
            serializer.endTag("", "formulae-pages");
            serializer.endTag("", "blockcalc");
            serializer.endDocument();
            return true;
        } catch (IOException e) {
            Log.e("error : FilesUtility", "file " + filename + " does not exist");
            e.printStackTrace();
            // An IOException is rethrown unchecked, and the two XmlSerializer runtime exceptions
            // are rewrapped in their own types, so no failure ends in a false return.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e);
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads events after the parser's current start tag up to the END_TAG named parent_tag or the
     * end of the document. The parser is left on that closing tag or at END_DOCUMENT, which
     * loadDefaultConfig checks. Elements with attributes are leaves and elements without are
     * branches parsed recursively. On a pull-parser or I/O error, the keys read so far are
     * returned.
     */
    private Bundle parseData(XmlPullParser xpp, String parent_tag) {
        Bundle config_data = new Bundle();
        try {
            int eventType = xpp.next();
            while ((eventType != XmlPullParser.END_TAG || !parent_tag.equals(xpp.getName())) &&
                    (eventType != XmlPullParser.END_DOCUMENT)) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Only attribute 0 is read: its name picks the type and its value gives the
                    // data.
                    if (xpp.getAttributeCount() > 0) {
                        // object is actually a leaf named Bundle
                        switch (xpp.getAttributeName(0)) {
                            case "integer":
                                // A malformed number throws NumberFormatException, which this
                                // method does not catch.
                                config_data.putInt(xpp.getName(), Integer.parseInt(xpp.getAttributeValue(0)));
                                break;
                            case "float":
                                config_data.putFloat(xpp.getName(), Float.parseFloat(xpp.getAttributeValue(0)));
                                break;
                            case "double":
                                config_data.putDouble(xpp.getName(), Double.parseDouble(xpp.getAttributeValue(0)));
                                break;
                            case "string":
                                config_data.putString(xpp.getName(), xpp.getAttributeValue(0));
                                break;
                            case "boolean":
                                config_data.putBoolean(xpp.getName(), Boolean.parseBoolean(xpp.getAttributeValue(0)));
                                break;
                            case "class":
                                try {
                                    // Drops the first six characters, the "class " prefix that
                                    // String.valueOf writes for a Class. If the class can't be
                                    // found, the key is left out.
                                    config_data.putSerializable(xpp.getName(),
                                            Class.forName(xpp.getAttributeValue(0).substring(6)));
                                } catch (ClassNotFoundException cnfe) {
                                    cnfe.printStackTrace();
                                }
                                break;
                            case "reference":
                                // The stored integer goes into a fresh Parcel and is read back
                                // through Reference.CREATOR to rebuild the Reference.
                                Parcel p2 = Parcel.obtain();
                                p2.writeInt(Integer.parseInt(xpp.getAttributeValue(0)));
                                // Rewinds to the start so createFromParcel reads the int just
                                // written instead of reading past it.
                                p2.setDataPosition(0);
                                MathBlock.Reference ref = MathBlock.Reference.CREATOR.createFromParcel(p2);
                                p2.recycle();
                                config_data.putParcelable(xpp.getName(),ref);
                                break;
                            case "resultformat":
                            case "result":
                                //results are not restored from the file
                                break;
                            default:
                                Log.e("error : FilesUtility.LoadConfigDefault",
                                        "invalid attribute name " + xpp.getAttributeName(0));
                                break;
                        }
                    } else {
                        // object is a sub-branch named Bundle
                        Bundle sub_data = parseData(xpp, xpp.getName());
                        // The recursive call has already read up to this child's own end tag, so
                        // getName still gives the child's name here. The next() below then moves
                        // past that tag, so it never reaches this loop's stop test.
                        config_data.putBundle(xpp.getName(), sub_data);
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return config_data;
    }

    /**
     * Returns null when the file is missing, was written under another version name, doesn't open
     * with blockcalc and formulae-pages, fails to parse, or ends before the closing formulae-pages
     * tag. Otherwise it returns the rebuilt Bundle.
     */
    public Bundle loadDefaultConfig() {
        Bundle config_data = new Bundle();
        boolean debug_issue = false;
        File def = new File(mContext.getFilesDir(), "last_setup.xml");
        if (!def.exists()) {
            Log.i("debug : FilesUtility", def.getAbsolutePath() + " not found");
            return null;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(def))) {
            XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
            xppf.setNamespaceAware(false);
            XmlPullParser xpp = xppf.newPullParser();
            xpp.setInput(br);
            int eventType = xpp.getEventType();
            if (eventType == XmlPullParser.START_DOCUMENT) {
                // Steps from START_DOCUMENT onto the first tag, which must be the blockcalc root.
                xpp.next();
            }
            if (xpp.getName() != null && xpp.getName().equals("blockcalc")) {
                if (xpp.getAttributeValue("", "version").equals(bcVersionName)) {
                    // The serializer writes no indentation, so the event after the root start tag
                    // is the formulae-pages start tag.
                    xpp.next();
                    if (xpp.getName().equals("formulae-pages")) {
                        config_data = parseData(xpp, "formulae-pages");
                        // parseData stops on the closing formulae-pages tag only when it read the
                        // whole file; a cut or broken file leaves it elsewhere.
                        debug_issue = xpp.getEventType() != XmlPullParser.END_TAG || !xpp.getName().equals("formulae-pages");
                    } else {
                        Log.e("error : FilesUtility.loadConfigDefault",
                                "invalid xml configuration file " + def.getAbsolutePath());
                        debug_issue = true;
                    }
                } else {
                    Log.e("error : FilesUtility.loadConfigDefault",
                            "configuration file destined for another BlockCalculator version");
                    debug_issue = true;
                }
            } else {
                Log.e("error : FilesUtility.loadConfigDefault",
                        "invalid xml configuration file " + def.getAbsolutePath());
                debug_issue = true;
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            debug_issue = true;
        }
        // Any problem discards the partly built Bundle, so callers get either a fully read file or
        // null.
        if (debug_issue) {
            return null;
        } else {
            return config_data;
        }
    }
}
