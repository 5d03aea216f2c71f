// Stand-in for the host platform: the metadata repository, read from metadata/<number>.properties on the classpath.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * Builds main, bill or basedata types from metadata/<number>.properties, with entries as entry
 * properties. Built types stay cached, and FormRuntime.reset does not clear them. numbers only
 * sees folders reached through file URLs, so folders inside jars yield nothing.
 */
public final class Metadata {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final java.util.List<String> RESERVED = java.util.Arrays.asList("name", "type", "alias", "app", "devtype",
            "plugins", "listplugins", "fields", "entries", "controls");

    private Metadata() {
    }

    public static Properties read(String number) {
        if (number == null) {
            return null;
        }
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + number + ".properties")) {
            if (in == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The numbers of every metadata file in a classpath folder. */
    public static List<String> numbers() {
        List<String> numbers = new ArrayList<>();
        try {
            Enumeration<URL> roots = Metadata.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                File[] files = "file".equals(root.getProtocol()) ? new File(root.toURI()).listFiles() : null;
                for (File file : files == null ? new File[0] : files) {
                    if (file.getName().endsWith(".properties")) {
                        numbers.add(file.getName().substring(0, file.getName().length() - ".properties".length()));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    public static boolean exists(String number) {
        return read(number) != null;
    }

    /** The entity's type from its metadata, or a bare schemaless type named after it. */
    public static synchronized DynamicObjectType typeOf(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            Properties meta = read(entity);
            type = meta == null ? new DynamicObjectType(entity) : build(entity, meta);
            TYPES.put(entity, type);
        }
        return type;
    }

    public static MainEntityType mainType(String number) {
        DynamicObjectType type = typeOf(number);
        if (!(type instanceof MainEntityType)) {
            throw new KDBizException("No metadata for " + number);
        }
        return (MainEntityType) type;
    }

    private static MainEntityType build(String number, Properties meta) {
        String kind = meta.getProperty("type", "form");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(number, meta)
                : "basedata".equals(kind) ? new BasedataEntityType(number, meta) : new MainEntityType(number, meta);
        for (String field : list(meta, "fields")) {
            type.getProperties().add(property(field, meta));
        }
        for (String entry : list(meta, "entries")) {
            DynamicObjectType rowType = new DynamicObjectType(entry);
            for (String field : list(meta, entry + ".fields")) {
                rowType.getProperties().add(property(field, meta));
            }
            type.getProperties().add(new EntryProp(entry, rowType));
        }
        return type;
    }

    /** Splits a comma-separated key of the file; missing gives none. */
    public static String[] list(Properties meta, String key) {
        String value = meta.getProperty(key, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    /**
     * A spec comes from field.<name>, else a plain non-reserved <name> key, else text. It is cut
     * at the first comma, then at the first colon, so "basedata:ref_entity,Label" gives type
     * basedata, ref ref_entity and caption Label.
     */
    private static IDataEntityProperty property(String field, Properties meta) {
        String plain = RESERVED.contains(field) ? null : meta.getProperty(field);
        String spec = meta.getProperty("field." + field, plain == null ? "text" : plain);
        String caption = null;
        int comma = spec.indexOf(',');
        if (comma >= 0) {
            caption = spec.substring(comma + 1).trim();
            spec = spec.substring(0, comma).trim();
        }
        String ref = null;
        int colon = spec.indexOf(':');
        if (colon >= 0) {
            ref = spec.substring(colon + 1).trim();
            spec = spec.substring(0, colon).trim();
        }
        String tableGroup = meta.getProperty(field + ".tablegroup");
        switch (spec) {
            case "amount":
                return new AmountProp(field, caption, tableGroup);
            case "currency":
                return new CurrencyProp(field, ref, caption, tableGroup);
            case "basedata":
                return new BasedataProp(field, spec, ref, caption, tableGroup);
            default:
                return new FieldProp(field, spec, caption, tableGroup);
        }
    }
}
