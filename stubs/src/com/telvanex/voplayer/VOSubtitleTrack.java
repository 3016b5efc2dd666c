/* Stand-in for the video SDK's subtitle track description (a renderer is not rebuilt here): a
 * language code, a name and a subtitle type; VOPlayer marks the selected one. */
package com.telvanex.voplayer;

public class VOSubtitleTrack {
    private final String language;
    private final String name;
    private final int subtitleType;
    boolean selected;

    VOSubtitleTrack(String language, String name, int subtitleType, boolean selected) {
        this.language = language;
        this.name = name;
        this.subtitleType = subtitleType;
        this.selected = selected;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public boolean IsSelected() {
        return selected;
    }

    public int getSubtitleType() {
        return subtitleType;
    }
}
