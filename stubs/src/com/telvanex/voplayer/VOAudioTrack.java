/* Stand-in for the video SDK's audio track description (a renderer is not rebuilt here): a language
 * code and a name; VOPlayer marks the selected one. */
package com.telvanex.voplayer;

public class VOAudioTrack {
    private final String language;
    private final String name;
    boolean selected;

    VOAudioTrack(String language, String name, boolean selected) {
        this.language = language;
        this.name = name;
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
}
