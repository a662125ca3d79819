package cn.garretix;

/**
 * Kind of data a BufferVariant carries; getValue() is the number handed to native code.
 */
public enum BufferVariantType {
    Image(0);

    private final int id;

    private BufferVariantType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
