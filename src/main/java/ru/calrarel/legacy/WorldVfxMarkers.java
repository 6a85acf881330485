/*
 * Places portal and dash markers through SceneDirector.markAt, portal on field "p" of s and dash
 * on field "player", ignoring any exception.
 */
package ru.calrarel.legacy;

public final class WorldVfxMarkers { public static void portal(Object s,int i,Object p){try{SceneDirector.markAt(SceneDirector.f(s,"p"),"VFXP"+i,p);}catch(Exception ignored){}} public static void dash(Object s,Object from,Object to){try{Object p=SceneDirector.f(s,"player");SceneDirector.markAt(p,"VFXFROM",from);SceneDirector.markAt(p,"VFXTO",to);}catch(Exception ignored){}}}
