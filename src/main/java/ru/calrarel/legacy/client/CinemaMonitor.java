/*
 * Runs short post-effect previews by swapping the game renderer's postEffectId and effectActive
 * fields through reflection. start picks a preview and a nanoTime deadline. tick first undoes the
 * previous call's override with restore, then reapplies calrarel_legacy:cinema028_preview_<index>
 * while the preview is still valid. The static fields carry the taken-over renderer state from
 * tick to restore, so every write in tick must stay paired with a restore. menu lists the previews
 * plus a back row, and invade sends the depth command for the owner.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.util.Objects;

/** Cinematic monitor with five live post-effect previews. */
public final class CinemaMonitor {
    /**
     * The index of each label is the preview number in the effect id and the button order, and the
     * array length bounds start.
     */
    static final String[] LABELS={
        "Разрушение реальности","Гравитационная линза","Аниме-кадр удара","Объёмная энергия","Искажение времени"
    };
    /**
     * selected is -1 when idle. renderer, id and enabled are the reflective handles taken in tick,
     * and previous and oldEnabled are the values those fields held before. owned is the identifier
     * written, so restore can tell whether another writer has since replaced it.
     */
    static int selected=-1; static long until; static Object renderer,previous,owned; static Field id,enabled; static boolean oldEnabled;
    /**
     * A missing player or any reflection failure yields false, and the display name is compared
     * ignoring case. HeritageAdmin relies on this for the intro page and the mob-damage row.
     */
    static boolean owner(){try{Object p=PartyMenu.field(PartyMenu.mc(),"player");return p!=null&&"ExampleOwner".equalsIgnoreCase(String.valueOf(PartyMenu.call(PartyMenu.call(p,"getName"),"getString")));}catch(Exception e){return false;}}
    /**
     * Example: "shader_blur" becomes "cinema028_shader_blur" and "bloom" is returned as is. The
     * "cinema028_world_fx" prefix made here is the one NiksCinema.choose tests for, and a null
     * value throws NullPointerException.
     */
    static String resource(String value){return value.startsWith("world_fx")||value.startsWith("shader_")?"cinema028_"+value:value;}
    /**
     * Index 2 runs for 1.8 s and the others for 6.5 s, measured with nanoTime.
     */
    static void start(int index){if(index<0||index>=LABELS.length)return;selected=index;until=System.nanoTime()+(index==2?1_800_000_000L:6_500_000_000L);PartyMenu.close();System.out.println("[CALRAREL Cinema 028] preview: "+LABELS[index]);}
    /**
     * Put the old effect back only if the renderer still holds our id. The references are cleared
     * either way.
     */
    static void restore(){try{if(renderer!=null&&id!=null&&Objects.equals(id.get(renderer),owned)){id.set(renderer,previous);enabled.setBoolean(renderer,oldEnabled);}}catch(Exception e){QualitySettings.warn(e);}finally{owned=null;previous=null;renderer=null;enabled=null;id=null;}}
    /**
     * The previous override is restored before re-applying each tick, so the preview effect never
     * outlives its deadline. The preview is cancelled when the deadline passes, the camera is
     * active, a hero effect runs or there is no player.
     */
    public static void tick(Object screen){NiksSkillScreen.restore();restore();ShaderAbilities.tickBase(screen);if(selected<0){NiksSkillScreen.tick(screen);return;}try{if(System.nanoTime()>=until||Boolean.TRUE.equals(PartyMenu.field(screen,"active"))||!WorldVfx.hero.isEmpty()){selected=-1;return;}Object mc=PartyMenu.field(screen,"mc");if(mc==null||PartyMenu.field(mc,"player")==null){selected=-1;return;}renderer=PartyMenu.field(mc,"gameRenderer");id=WorldVfx.field(renderer,"postEffectId");enabled=WorldVfx.field(renderer,"effectActive");previous=id.get(renderer);oldEnabled=enabled.getBoolean(renderer);owned=PartyMenu.stat("net.minecraft.resources.Identifier","fromNamespaceAndPath","calrarel_legacy","cinema028_preview_"+selected);id.set(renderer,owned);enabled.setBoolean(renderer,true);}catch(Throwable t){restore();selected=-1;QualitySettings.warn(t);}}
    /**
     * Button height is clamped to 11–20 across six rows. Example: height 240 gives h=20, g=22 and
     * y=41.
     */
    static void menu(Object screen){try{int width=(Integer)PartyMenu.field(screen,"width"),height=(Integer)PartyMenu.field(screen,"height"),bw=Math.min(300,width-16),x=(width-bw)/2,h=Math.max(11,Math.min(20,(height-32)/6-2)),g=h+2,y=Math.max(4,(height-26-g*6)/2);for(int i=0;i<5;i++){int index=i;PartyMenu.button(screen,i+1+". "+LABELS[i],x,y+i*g,bw,h,()->start(index));}PartyMenu.button(screen,"Назад",x,y+5*g,bw,h,()->{HeritageAdmin.effects.remove(screen);PartyMenu.refresh(screen);});}catch(Exception e){QualitySettings.warn(e);}}
    /**
     * The command is sent only when the player name matches.
     */
    static void invade(){try{if(owner()){PartyMenu.send("archeondepth start");PartyMenu.close();}}catch(Exception e){QualitySettings.warn(e);}}
}
