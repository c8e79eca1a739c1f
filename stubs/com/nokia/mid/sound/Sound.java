// Stand-in for the Nokia UI API's Sound, which no registry serves. This device has no audio out:
// a sound counts as playing from play() until stop() or until its length has passed, the length
// taken from its data.
package com.nokia.mid.sound;

public class Sound
{
  private final long length;
  private long endTime;

  /** Type 1 is a tone sequence, about 20 ms a byte; type 5 a WAV, 8000 bytes a second. */
  public Sound(byte[] data, int type)
  {
    // Data is only measured for a length here, never decoded or played as Nokia's Sound does.
    this.length = type == 1 ? data.length * 20L : data.length / 8L;
  }

  /** 0 while playing, 1 when stopped. */
  public int getState()
  {
    return System.currentTimeMillis() < this.endTime ? 0 : 1;
  }

  /** Plays loops times over; 0 loops until stop(). */
  public void play(int loops)
  {
    this.endTime = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + this.length * loops;
  }

  public void stop()
  {
    this.endTime = 0;
  }

  public void setGain(int gain)
  {
    // No audio out, so there is no volume to set.
  }
}
