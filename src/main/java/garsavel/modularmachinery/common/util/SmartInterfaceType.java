package garsavel.modularmachinery.common.util;

/**
 * A named numeric channel of a machine that smart interfaces publish and recipes read. Ordered by
 * priority, then by name, so formation hands out the lowest free type first.
 */
public class SmartInterfaceType implements Comparable<SmartInterfaceType> {
    private final String type;
    private final float defaultValue;
    private int priority = 0;
    private String headerInfo = "";
    private String valueInfo = "";
    private String footerInfo = "";
    private String notEqualMessage = "";
    private String jeiTooltip = "";
    private int jeiArgs = 2;

    public SmartInterfaceType(String type, float defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getType() { return type; }
    public float getDefaultValue() { return defaultValue; }
    public void setPriority(int priority) { this.priority = priority; }
    public String getHeaderInfo() { return headerInfo; }
    public void setHeaderInfo(String headerInfo) { this.headerInfo = headerInfo == null ? "" : headerInfo; }
    public String getValueInfo() { return valueInfo; }
    public void setValueInfo(String valueInfo) { this.valueInfo = valueInfo == null ? "" : valueInfo; }
    public String getFooterInfo() { return footerInfo; }
    public void setFooterInfo(String footerInfo) { this.footerInfo = footerInfo == null ? "" : footerInfo; }
    public String getNotEqualMessage() { return notEqualMessage; }
    public void setNotEqualMessage(String message) { this.notEqualMessage = message == null ? "" : message; }
    public String getJeiTooltip() { return jeiTooltip; }
    public int getJeiArgs() { return jeiArgs; }

    public void setJeiTooltip(String key, int argsCount) {
        this.jeiTooltip = key == null ? "" : key;
        this.jeiArgs = argsCount;
    }

    @Override
    public int compareTo(SmartInterfaceType other) {
        int byPriority = Integer.compare(priority, other.priority);
        return byPriority != 0 ? byPriority : type.compareTo(other.type);
    }
}
