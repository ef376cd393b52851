/*
 * Describes one media item and renders one HTML source tag for each listed file extension; of the
 * fields, only type, name and extensions are read here.
 */
package de.evmevik.survey;

class HtmlMediaSource {
    MediaType type;
    public String title;
    String id;
    String altText;
    String caption;
    String name;
    // mp3, ogg
    String extensions;
    String poster;

    void appendTo(StringBuilder sb) {
        sb.append(buildSources());
    }

    /**
     * Builds one HTML source tag per comma-separated extension.
     */
    private String buildSources() {
        StringBuilder sources = new StringBuilder();
        String[] exts = extensions.split(",");
        // Sound files are looked up under ./multimedia/sound and every other type, image and
        // notFound included, under ./multimedia/video. For example, name intro with extensions
        // mp3,ogg and type sound gives <source src="./multimedia/sound/intro.mp3"
        // type="audio/mpeg" /> followed by the same tag for ogg.
        String srcPrefix = type == MediaType.sound ? "sound" : "video";
        for (String ext : exts)
            sources.append(String.format("<source src=\"./multimedia/%s/%s.%s\" %s />", srcPrefix, name, ext, mimeType(ext)));
        return sources.toString();
    }

    private String mimeType(String ext) {
        String mime;
        switch (ext) {
            case "ogg":
                mime = "audio/ogg";
                break;
            case "mp3":
                mime = "audio/mpeg";
                break;
            case "wav":
                mime = "audio/wav";
                break;

            case "mp4":
                mime = "video/mp4";
                break;

            default:
                mime = null;
                break;
        }

        // An extension outside the switch gets no type attribute, leaving a bare space before the
        // closing />.
        if (mime == null)
            return "";
        return String.format("type=\"%s\"", mime);
    }

    enum MediaType {
        image, sound, video, notFound
    }
}
