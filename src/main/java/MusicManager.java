/**
 * Holds a static sound bank. load reads clip records from a DataReader, builds a player for each
 * through Platform.createPlayer, and maps each sound id below 19 to a clip slot, a priority and a
 * loop count. play starts the clip for an id unless playback is muted, disabled or blocked by a
 * higher-priority active sound, and records which slot and id are playing for stop and stopAll.
 * setVolume maps levels 1 to 3 to percentages, and level 0 disables playback. play does nothing
 * until load has run.
 */
public final class MusicManager {
    private static Updatable[] sounds;
    /**
     * Maps a sound id to its slot in sounds. Ids that load never mapped stay at 0, a slot load
     * never fills.
     */
    private static int[] soundIndexes;
    /**
     * Priority per sound id. A lower number wins.
     */
    private static int[] soundPriorities;
    private static final int[] typeMap;
    private static int volume;
    private static boolean enabled;
    private static int lastPlayed;
    private static int playingIndex;
    private static int playingSoundId;
    /**
     * Level 1, 2 or 3 from setVolume maps to 33, 66 or 100. For example, level 2 gives 66.
     */
    private static byte[] volumeLevels;

    public static void stop() {
        if (MusicManager.playingIndex >= 0) {
            final Updatable updatable;
            if ((updatable = MusicManager.sounds[MusicManager.playingIndex]) != null) {
                updatable.stop();
            }
            MusicManager.playingIndex = -1;
        }
    }

    /**
     * Level 0 disables playback and stops the current clip. A nonzero level re-enables playback
     * and updates the playing clip's volume, but resumes nothing.
     */
    public static void setVolume(final int level) {
        if (level == 0) {
            if (MusicManager.enabled) {
                MusicManager.enabled = false;
                stop();
            }
        }
        else {
            MusicManager.enabled = true;
            MusicManager.volume = MusicManager.volumeLevels[level - 1];
            Updatable updatable;
            if (MusicManager.playingIndex >= 0 && (updatable = MusicManager.sounds[MusicManager.playingIndex]) != null) {
                updatable.setVolume(MusicManager.volume);
            }
        }
    }

    public static void load(final DataReader reader) {
        MusicManager.soundIndexes = new int[19];
        MusicManager.soundPriorities = new int[19];
        // Has one slot more than the stored count. Slot 0 stays empty, and clips fill slots 1
        // onward.
        MusicManager.sounds = new Updatable[reader.readShort() + 1];
        for (short index = 1; index <= MusicManager.sounds.length - 1; ++index) {
            final byte format = reader.readByte();
            byte[] data = null;
            int type = 0;
            // Format 1 gives player type 1, format 4 reads its type through typeMap, and formats 2
            // and 7 use type 0. Other formats read no data and pass null.
            switch (format) {
                case 1: {
                    type = 1;
                    data = new byte[reader.readShort()];
                    reader.readFully(data);
                    break;
                }
                case 4: {
                    data = new byte[reader.readShort()];
                    reader.readFully(data);
                    type = MusicManager.typeMap[reader.readUnsignedByte()];
                    break;
                }
                case 2:
                case 7: {
                    data = new byte[reader.readShort()];
                    reader.readFully(data);
                    break;
                }
            }
            final Updatable decoder = Platform.createPlayer(type, data);
            MusicManager.sounds[index] = decoder;
            final byte priority = reader.readByte();
            int count = reader.readShort();
            while (count-- > 0) {
                final byte soundId = reader.readByte();
                MusicManager.soundIndexes[soundId] = index;
                MusicManager.soundPriorities[soundId] = priority;
                // ids up to 4 loop forever, the rest play once
                decoder.setLoopCount((soundId <= 4) ? -1 : 1);
            }
            // A trailing short is read and discarded, so the reader stays aligned on the next
            // record.
            reader.readShort();
        }
    }

    public static void stopAll() {
        if (MusicManager.sounds != null) {
            for (int i = 0; i < MusicManager.sounds.length; ++i) {
                Updatable updatable;
                if ((updatable = MusicManager.sounds[i]) != null && updatable.isActive()) {
                    updatable.stop();
                }
            }
            // After every active decoder is stopped, nothing counts as playing, so the next play
            // is never blocked by priority.
            MusicManager.playingIndex = -1;
            MusicManager.playingSoundId = -1;
        }
    }

    public static void play(final int soundId) {
        // Ids must be below 19, the size of the lookup tables. Playback also needs a nonzero
        // volume, playback enabled by setVolume and setting 1 switched on.
        if (MusicManager.sounds == null || soundId < 0 || soundId >= 19 || MusicManager.volume == 0 || !MusicManager.enabled || GameCanvas.getSetting(1) == 0) {
            return;
        }
        final int soundIndex = MusicManager.soundIndexes[soundId];
        Updatable updatable;
        if ((updatable = MusicManager.sounds[soundIndex]) == null) {
            return;
        }
        if (MusicManager.playingIndex >= 0) {
            // A new sound interrupts an active one only when its priority number is lower.
            if (MusicManager.sounds[MusicManager.playingIndex].isActive() && MusicManager.playingSoundId >= 0 && MusicManager.soundPriorities[soundId] >= MusicManager.soundPriorities[MusicManager.playingSoundId]) {
                return;
            }
            // Replaying the clip that is already current restarts it without calling stop first.
            if (soundIndex != MusicManager.playingIndex) {
                stop();
            }
        }
        updatable.setVolume(MusicManager.volume);
        updatable.play();
        MusicManager.playingIndex = soundIndex;
        MusicManager.playingSoundId = soundId;
    }

    static {
        typeMap = new int[] { 0, 1, 4, -1, -1, -1, -1, 2, -1 };
        MusicManager.volume = 100;
        MusicManager.enabled = true;
        MusicManager.lastPlayed = 0;
        MusicManager.playingIndex = -1;
        MusicManager.playingSoundId = -1;
        MusicManager.volumeLevels = new byte[] { 33, 66, 100 };
    }
}
