package app.resources;

public final class ResIds {
    public static final int iconId = 2131165361;
}
