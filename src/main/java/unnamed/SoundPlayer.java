/*
 * Loads one AudioClip per name, appending ".mmf" and leaving a null slot when loading fails.
 * playClip plays a clip by index only when the static soundEnabled flag is set and that slot
 * loaded, and it stops the current clip first, so at most one clip is tracked at a time.
 */
package unnamed;

import com.samsung.util.AudioClip;

public final class SoundPlayer {
  public AudioClip[] clips;
  private AudioClip currentClip;
  private int volume = 1;
  public static boolean soundEnabled = false;

  public SoundPlayer(final String[] clipNames) {
    clips = new AudioClip[clipNames.length];
    for (int i = 0; i < clipNames.length; i++) {
      clips[i] = loadClip(clipNames[i]);
    }
  }
 
  private static AudioClip loadClip(final String clipName) {
	  AudioClip fromJar = null;
	  String extension = ".mmf";
	  try
	  {
		fromJar = new AudioClip(1, clipName + extension);
	} catch (Exception ex) {
	}
	  return fromJar;
  }
  
  public final boolean isPlaying() {
	if (currentClip != null)
	if (volume == 0)
	  return true;
	return false;
  }
  
  public final void playClip(final int index, final int volume) {
	if (!soundEnabled || clips[index] == null) return;

	this.volume = volume;
	// Volumes below 1 are clamped to 0.
	if (this.volume < 1) this.volume = 0; 
	
	startClip(clips[index]);
  }
 
  private boolean startClip(final AudioClip clip) {
	stopCurrent();
    try {
      this.currentClip = clip;
      this.currentClip.play(volume, 5);
      return true;
    } catch (Exception ex) {
      // A clip that fails to start is forgotten, so a later stopCurrent does not touch it.
      this.currentClip = null;
    }

    return false;
  }

  public final void stopCurrent() {
	if (currentClip == null) return;
    try { currentClip.stop(); } catch (Exception ex) { }
    currentClip = null;
  }

  public final void release() {
    stopCurrent();
    clips = null;
  }
}
