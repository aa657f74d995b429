// Stand-in for the giraffeplayer2 video player library that hands playing on to android.media.MediaPlayer.
package tcking.github.com.giraffeplayer2;

import java.util.ArrayList;
import java.util.List;

/**
 * A player option as a name/value pair. MediaPlayer has no such options, so the players only log
 * them.
 */
public class Option {
    private final String name;
    private final Object value;

    public Option(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    // Low-latency options for live streams.
    public static List<Option> preset4Realtime() {
        List<Option> options = new ArrayList<>();
        options.add(new Option("infbuf", 1L));
        options.add(new Option("packet-buffering", 0L));
        options.add(new Option("fflags", "nobuffer"));
        options.add(new Option("framedrop", 1L));
        options.add(new Option("max-delay", 0L));
        return options;
    }

    // The realtime options plus the decoder option "mediacodec": 0 is software, 1 is hardware.
    public static List<Option> preset4Realtime1(long decoder) {
        List<Option> options = preset4Realtime();
        options.add(new Option("mediacodec", decoder));
        return options;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
