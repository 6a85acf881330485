/*
 * Holds the tick tables for the niks ultimate and maps an elapsed frame count to a phase, a
 * progress value, a strike index and a flag. step turns ticks into the 1-based frame u and checks
 * fixed ranges in order. strikeIndex and beat are plain lookups in STRIKES and BEATS.
 */
package ru.calrarel.legacy;

import ru.calrarel.legacy.core.LegacyCore;

public final class NiksMusic {
    public static final int[] STRIKES = {146,155,164,173,182,191,201,210,219,228,237,246,255,264,273};
    // Superseded by the list assigned in the static block below.
    public static int[] BEATS = { 1, 10, 19, 28, 38, 47, 56, 65, 74, 83, 92, 101, 110, 119, 129, 138, 146, 155, 164, 173, 182, 191, 201, 210, 219, 228, 237, 246, 255, 264, 273, 282 };

    static {
        BEATS = new int[]{ 1, 19, 55, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90, 93, 96, 99, 102, 105, 106, 119, 129 };
    }

    public static boolean beat(int tick) { for (int beat : BEATS) if (beat == tick) return true; return false; }

    public static int strikeIndex(int tick){for(int i=0;i<STRIKES.length;i++)if(STRIKES[i]==tick)return i;return -1;}

    /** ticks = frames already elapsed before this one; strikes = how many strike slots land. */
    public static LegacyCore.Step step(int ticks,int strikes){
        // strikes may not exceed 15, the length of STRIKES. E.g. ticks 9 gives u 10 and ascend
        // progress 1-(8/18)^2, about 0.80.
        if(ticks<0||strikes<0||strikes>15)throw new IllegalArgumentException();int u=ticks+1;
        if(u<=18)return new LegacyCore.Step(LegacyCore.Phase.ASCEND,1-Math.pow(1-u/18.0,2),-1,u==1);
        if(u<=64)return new LegacyCore.Step(LegacyCore.Phase.HOVER,1,-1,false);
        if(u<=73)return new LegacyCore.Step(LegacyCore.Phase.DIVE,Math.pow((u-64)/9.0,2),-1,false);
        if(u<=85)return new LegacyCore.Step(LegacyCore.Phase.LIFT,(u-73)/12.0,-1,u==74);
        if(u<=145)return new LegacyCore.Step(LegacyCore.Phase.PAUSE,1,-1,false);
        // The flag is set only on a STRIKES frame whose index is below strikes; e.g. ticks 145
        // gives u 146, index 0, flagged when strikes is at least 1.
        if(u<=278){int i=strikeIndex(u);return new LegacyCore.Step(LegacyCore.Phase.STRIKE,1,i,i>=0&&i<strikes);}
        if(u<=306)return new LegacyCore.Step(LegacyCore.Phase.FINISH,1,-1,u==282);
        return new LegacyCore.Step(LegacyCore.Phase.DONE,1,-1,false);
    }
}
