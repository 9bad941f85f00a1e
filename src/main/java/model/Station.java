package model;

/**
 * One data source (basin) of the servery table: its id, name, address and the kind of site it is.
 */
public class Station {

    /** The kind of site, by the typ_server code. */
    public enum SourceType {
        POVODI_ASPX(1), POVODI_HTM(2), CHMU(10), POVODNOVY_SYSTEM(15), DVT(20), DVT_MOVED(21),
        HLADINY_CZ(30), VOX(35), POVODIA_SK(40), SHMU(50), OSTATNI(100);

        private final int code;

        SourceType(int code) {
            this.code = code;
        }

        static SourceType of(int code) {
            for (SourceType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return OSTATNI;
        }
    }

    private final int id;
    private final String name;
    private final String url;
    private final SourceType type;

    public Station(int id, String name, String url, int typServer) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = SourceType.of(typServer);
    }

    public int getId() {
        return id;
    }

    public int getBasinId() {
        return id;
    }

    /** The basin id; 2 is Povodí Moravy, whose station ids carry a prefix. */
    public int getVariant() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBaseUrl() {
        return url;
    }

    /** The url column, which for ČHMÚ holds the region code. */
    public String getCode() {
        return url;
    }

    public SourceType getType() {
        return type;
    }

    public SourceType getSourceType() {
        return type;
    }
}
