package com.quavefen.tunerlib.pitch;

/**
 * Bin indices of one triangular filter, rising from start to centre and falling to end.
 */
class MelFilter
{
    int start;
    int center;
    int end;
    final MelFilterBank owner;

    public MelFilter(MelFilterBank owner, int start, int center, int end)
    {
      this.owner = owner;
      this.start = start;
      this.center = center;
      this.end = end;
    }
}
