/*
 * Drives a scripted orbit camera for a fusion cinematic. shot gives yaw, pitch and distance, and
 * focus gives the point the camera looks at. Both sample the KEYS timeline at the age reported by
 * FusionCamera, ease in from the player's own camera over the first 12 age units, and ease out as
 * the "ending" counter runs down. Both return null when the cinematic is not fully active or when
 * any reflective read fails.
 */
package ru.calrarel.legacy.client;

public final class OrbitalCamera {
  /**
   * Rows are {age, yaw offset, pitch, distance, focus height lift}.
   */
  private static final float[][] KEYS={
    {0,0,78,12,2},{24,0,80,15,2},{48,5,78,18,3},{78,10,72,32,70},
    {110,18,62,64,160},{150,25,52,90,160},{200,35,45,112,160},
    {260,48,40,132,160},{330,60,35,144,160},{354,63,37,146,160},
    {390,68,52,150,105},{430,76,64,116,30},{480,84,60,72,8},
    {535,92,45,25,3},{560,95,25,12,2}};

  /**
   * KEYS must hold at least two rows with ascending ages. An age below 0 clamps t to 0, so it
   * returns the first key.
   */
  static float[] sample(float age){
    // The segment search stops at the last pair, so ages past 560 hold the final key.
    int i=0; while(i<KEYS.length-2&&age>KEYS[i+1][0])i++;
    // Clamping t keeps the result between the two keys, so it never extrapolates past either.
    float[] a=KEYS[i],b=KEYS[i+1]; float t=Math.max(0,Math.min(1,(age-a[0])/(b[0]-a[0])));
    // Smoothstep. For example, age 12 between the first two keys gives t=0.5, which yields pitch
    // 79, distance 13.5 and lift 2.
    t=t*t*(3-2*t);float[] r=new float[4];for(int j=0;j<4;j++)r[j]=a[j+1]+(b[j+1]-a[j+1])*t;return r;}

  /**
   * Active only when all eight mask bits (255) are set.
   */
  private static boolean active(Object data){return FusionCamera.mask(data)==255&&FusionCamera.active(data);}
  /**
   * end reads "ending" from CameraDirector on every call and eases the 0..1 ramp with
   * CameraDirector.smooth.
   */
  private static float end(Object data,float tick) throws Exception{int e=((Number)CameraDirector.get(data,"ending")).intValue();
    // With tick 0, e=16 gives 0, e=8 gives 0.5 and e=0 gives 1. A negative e means no ending.
    return e<0?0:CameraDirector.smooth(Math.max(0,Math.min(1,(16-e+tick)/16f)));}

  public static float[] shot(Object data,float yaw,float pitch,float distance,float tick){
    if(!active(data))return null;try{
      // The yaw target is initialYaw plus the key's yaw offset, so the orbit turns relative to
      // where the cinematic started.
      float age=FusionCamera.age(data,tick),start=((Number)CameraDirector.get(data,"initialYaw")).floatValue();
      // w eases the shot in from the player's own camera over the first 12 age units.
      float[]k=sample(age);float e=end(data,tick),w=CameraDirector.smooth(Math.max(0,Math.min(1,age/12)));
      // w blends from the given camera toward the key values. For example, with w = 0.5, pitch 0
      // and a key pitch of 78, p is 39.
      float y=start+k[0],p=k[1],d=k[2];y=yaw+(y-yaw)*w;p=pitch+(p-pitch)*w;d=distance+(d-distance)*w;
      // The ending blends yaw back to initialYaw, pitch to 0 and distance to 4.
      return new float[]{y+(start-y)*e,p*(1-e),d+(4-d)*e};
    }catch(Exception ignored){return null;}
  }

  public static double[] focus(Object data,double x,double y,double z,float tick){
    // focus needs a CameraDirector profile with a center. Without one it returns null even while
    // active.
    if(!active(data))return null;try{CameraDirector.Profile p=CameraDirector.profiles.get(data);if(p==null||p.center==null)return null;
      // Focus weight falls to zero as the ending completes.
      float age=FusionCamera.age(data,tick);float[]k=sample(age);float w=CameraDirector.smooth(Math.max(0,Math.min(1,age/12)))*(1-end(data,tick));
      // The key's focus height lift is added only to the y of the center. x and z move straight
      // toward the center.
      return new double[]{x+(p.center[0]-x)*w,y+(p.center[1]+k[3]-y)*w,z+(p.center[2]-z)*w};
    }catch(Exception ignored){return null;}
  }
}
