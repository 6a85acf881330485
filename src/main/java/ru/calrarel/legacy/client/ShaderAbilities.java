/*
 * Each tick, works out which cinematic phase an entity's ability is in and points the game
 * renderer's post-processing effect at a matching shader, putting the earlier effect back when the
 * phase ends. tickBase wraps tickPhases between RiftShader hooks. The phase comes from a
 * CameraDirector profile while the entity is active, and otherwise from an observer watch. The
 * renderer, its reflected fields, the replaced effect and the id this class set are shared in
 * static fields, and clear() resets them together. Any error in a tick clears that state and
 * prints one warning for the whole run.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.calrarel.legacy.Patch048;

public final class ShaderAbilities {
    private static final Path CONFIG = Path.of("config/calrarel-shader-fx.properties");
    private static final Map<String,Object> ids = new HashMap<>();
    private static long nextRead, stamp=-1;
    private static String quality="high", last="";
    private static Object renderer, previous, owned;
    private static Field effect, enabled;
    private static boolean previousActive, warned;

    public static void tickBase(Object entity){
        RiftShader.beforeAbilities(); tickPhases(entity); RiftShader.afterAbilities(entity);
    }

    private static void tickPhases(Object entity){
        try{
            config();
            Object mc=get(entity,"mc"); if(mc==null||quality.equals("off")){clear();return;}
            boolean active=Boolean.TRUE.equals(get(entity,"active"));
            ObserverVfx.Watch watch=null;
            try{watch=(ObserverVfx.Watch)Patch048.shaderWatch(mc);}catch(Exception e){}
            Object profile=null;
            String hero="", phase="";
            // The profile is read by reflection from the static CameraDirector.profiles map, keyed
            // by the entity itself, and supplies the hero and release tick.
            if(active){Field f=Class.forName("ru.calrarel.legacy.client.CameraDirector").getDeclaredField("profiles");f.setAccessible(true);profile=((Map<?,?>)f.get(null)).get(entity);if(profile!=null){hero=(String)get(profile,"hero");phase=phase(hero,(Integer)get(entity,"age"),(Integer)get(profile,"release"),endTick(entity));}}
            // With no phase from a profile, the observer watch supplies hero, age, release and
            // ending instead; profile is set to null so WorldVfx takes its watch path.
            if(phase.isEmpty()){if(watch==null){clear();return;}hero=watch.hero;phase=phase(hero,watch.age,watch.release,watch.ending);profile=null;}
            Object renderer=get(mc,"gameRenderer"); if(renderer==null){clear();return;}
            // A different renderer instance drops the old state and looks up both fields again, so
            // the cached Field objects always belong to the current renderer's class.
            if(ShaderAbilities.renderer!=renderer){clear();ShaderAbilities.renderer=renderer;effect=field(renderer,"postEffectId");enabled=field(renderer,"effectActive");}
            Object current=effect.get(renderer);
            if(owned==null&&current!=null){}
            // If other code replaced the effect we set, ownership is dropped so the next apply
            // records that effect as the one to restore.
            if(owned!=null&&!Objects.equals(current,owned)){owned=null;last="";}
            if(profile!=null) WorldVfx.set(entity,profile,mc,hero,quality,(Integer)get(entity,"age"),(Integer)get(profile,"release"),endTick(entity)); else WorldVfx.watch(entity,mc,watch,quality);
            // The phase is folded into three groups: "charge" and "fade" stay as they are;
            // "impact", "finale…" and "land_…" become "impact"; anything else becomes "active".
            String group=phase.equals("charge")||phase.equals("fade")?phase:phase.equals("impact")||phase.startsWith("finale")||phase.startsWith("land_")?"impact":"active";
            WorldVfx.fallback();
            if(false&&(profile==null||!Set.of("NIKS","VIR","ERNEST","URIEL").contains(hero))){clear();return;}
            String name=NiksCinema.choose(CinemaMonitor.resource(WorldVfx.fallback()?"shader_"+hero.toLowerCase(Locale.ROOT)+"_"+group+"_"+quality:QualitySettings.effectName(quality)),hero,quality,WorldVfx.age,WorldVfx.release,WorldVfx.ending);
            // The same shader that we still own is not applied again.
            if(name.equals(last)&&owned!=null)return;
            // Ids are cached by name and built through the static fromNamespaceAndPath method of
            // the effect field's declared type.
            Object id=ids.get(name); if(id==null){id=effect.getType().getMethod("fromNamespaceAndPath",String.class,String.class).invoke(null,"calrarel_legacy",name);ids.put(name,id);}
            // The effect to restore is saved only on first takeover, so a run of shader changes
            // still restores the effect that was there before any of them.
            if(owned==null){previous=current;previousActive=enabled.getBoolean(renderer);}
            effect.set(renderer,id); owned=id; enabled.setBoolean(renderer,true); last=name;
        }catch(Throwable error){clear();if(!warned){warned=true;System.err.println("[CALRAREL Shader FX] unavailable: "+error);}}
    }

    private static void config(){
        quality=QualitySettings.internal();
    }

    public static void clear(){
        WorldVfx.clear();
        // The saved effect is restored only if the renderer still shows our id, so an effect set
        // by other code is left alone.
        try{if(renderer!=null&&effect!=null&&owned!=null&&Objects.equals(effect.get(renderer),owned)){effect.set(renderer,previous);enabled.setBoolean(renderer,previousActive);}}catch(Throwable e){}
        renderer=null;effect=null;enabled=null;previous=null;owned=null;last="";
    }

    /**
     * Gives -1 when ending is negative, otherwise age minus max(0, 16 - code); for example age 100
     * and code 10 give 94, and any code of 16 or more gives age itself.
     */
    static int endTick(Object entity) throws Exception {
        int code=(Integer)get(entity,"ending");
        return code<0?-1:(Integer)get(entity,"age")-Math.max(0,16-code);
    }

    private static Field field(Object object,String name) throws Exception {
        // Searches the class and then each superclass for a declared field, and throws only after
        // Object has been checked.
        Class<?> type=object.getClass();while(type!=null){try{Field value=type.getDeclaredField(name);value.setAccessible(true);return value;}catch(NoSuchFieldException e){type=type.getSuperclass();}}
        throw new NoSuchFieldException(name);
    }private static Object get(Object object,String name) throws Exception {
        return field(object,name).get(object);
    }

    // looked up by name from ShaderPhase
    public static String phaseOriginal067(String hero,int age,int release,int ending){
        if(ending>=0)return "fade";
        switch(hero){
            case "NIKS": return niksPhase(age,release);
            // After release, VIR's phase is based on the ticks since release: for example release
            // 50 and age 85 give 35, which falls in the 28–35 "charge" range.
            case "VIR": return release<0?(age<24?"charge":"active"):age-release<28?"active":age-release<36?"charge":age-release<51?"impact":"fade";
            case "ERNEST": return age<60?"charge":age<100?"active":age<112?"impact":age<208?"active":age<220?"charge":age<256?"impact":"fade";
            case "URIEL": return age<30?"charge":age<224?"active":age<258?"impact":"fade";
            case "AZRAIL": return age<40?"charge":age<119?"active":age<145?"impact":"fade";
            case "IVAN": return age<30?"charge":age<220?"active":age<250?"impact":"fade";
            case "COMBO": return age<80?"charge":release<0?"active":age-release<36?"charge":"impact";
            case "BARD": case "MIRA": return age<24?"charge":age<104?"active":age<130?"impact":"fade";
            default: return "";
        }
    }

    public static String phase(String hero,int age,int release,int ending){
        return ShaderPhase.phase(hero,age,release,ending);
    }

    public static String niksPhase(int age,int release){return NiksCamera.phase(age,release);}

    public static void tick(Object entity){CinemaMonitor.tick(entity);}
}
