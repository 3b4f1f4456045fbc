package unnamed;

public enum WidgetVariant {
    Qimo;

    public boolean usesV2Design() {
        return true;
    }

    public boolean usesPracticeMessage() {
        return false;
    }

    /** The streak icon's width and height in dp. */
    public int getStreakIconSize() {
        return 32;
    }

    /** The name that goes into the launch link. */
    public String getVariantName() {
        return "qimo";
    }
}
