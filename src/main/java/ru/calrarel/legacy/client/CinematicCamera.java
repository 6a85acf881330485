/*
 * Drives a scripted third-person camera shot for the game client, which chat messages start, steer
 * and end. Fabric listeners are registered as reflection proxies. Game messages go to receive,
 * which starts or steers a shot. Each end-of-tick goes to tick, which counts age, applies the
 * timeout and ends the shot. While a shot is active, the static render hook calls frame every
 * frame, which turns age plus partial tick into yaw, pitch and distance and places the camera.
 * Listener work runs through guarded, so a failure stops the shot and turns enabled off.
 */
package ru.calrarel.legacy.client;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;

/** Client entrypoint that drives a scripted third-person camera shot triggered by chat messages. */
public final class CinematicCamera implements ClientModInitializer {
    private Object mc;
    private Object options;
    private Field worldField;
    private Field playerField;
    private Method getCamera;
    private Method setCamera;
    private Method text;
    private Object rear;
    private Object front;
    /**
     * When false, guarded and render skip all work; it is set from the config file and cleared on
     * any failure.
     */
    private boolean enabled=true;
    private boolean ready;
    private boolean active;
    /**
     * Ticks left in the closing move, or -1 when none is running.
     */
    private int ending=-1;
    /**
     * Camera type in use when the shot began, put back by stop.
     */
    private Object original;
    /**
     * Camera type this class last set; a different current type means the player changed it.
     */
    private Object applied;
    /**
     * World and player captured at shot start; a change in either ends the shot.
     */
    private Object world;
    private Object player;
    /**
     * Ticks since the shot started, which frame reads as the timeline position.
     */
    private int age;
    private Method eyePosition;
    private Method setPosition;
    private Method setRotation;
    private Method zoom;
    private Method move;
    /**
     * Set once frame has positioned the camera; tick warns at age 12 if that never happened.
     */
    private boolean rendered;
    /**
     * Player yaw at shot start; every segment's yaw is an offset from it.
     */
    private float initialYaw;
    /**
     * Lets the static render hook reach this entrypoint.
     */
    private static CinematicCamera instance;
    private final Path config=Path.of("config","calrarel-legacy-camera.properties");

    @Override
    public void onInitializeClient() {
        // CinemaChat calls receive directly, not through guarded, so prefixed lines are handled
        // even while enabled is false.
        CinemaChat.install(this);
        instance=this;
        try {
            if (Files.exists(config)) {
                Properties properties=new Properties();
                try (InputStream in=Files.newInputStream(config)) { properties.load(in); }
                // A missing file or key keeps the default of true, and any value other than "true"
                // (ignoring case) disables the camera.
                enabled=Boolean.parseBoolean(properties.getProperty("enabled","true"));
            }
            register("net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents","GAME","Game",args->guarded(()->receive(args[0])));
            register("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents","END_CLIENT_TICK","EndTick",args->guarded(()->tick(args[0])));
            // The cancel command listener is optional: if its event class is absent, only this
            // listener is skipped.
            try {
                register("net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents","COMMAND","Command",args->guarded(()->{
                    if (String.valueOf(args[0]).trim().equals("legacytest cancel")) stop(true);
                }));
            } catch (Exception | LinkageError error) {
                System.err.println("[CALRAREL Legacy] Optional cancel listener unavailable: "+error);
            }
            System.out.println("[CALRAREL Legacy] Cinematic camera listener ready; enabled="+enabled);
        } catch (Exception | LinkageError error) {
            // If a required listener cannot be registered, the camera stays off entirely.
            enabled=false; System.err.println("[CALRAREL Legacy] Camera unavailable: "+error);
        }
    }

    /**
     * Reads the static event field, finds the callback interface named eventName$innerClass and
     * registers a proxy that passes each callback's argument array to consumer and returns null.
     */
    private static void register(String eventName,String field,String innerClass,Consumer<Object[]> consumer) throws Exception {
        Class<?> eventClass=Class.forName(eventName);
        Class<?> callback=Class.forName(eventName+"$"+innerClass);
        Object event=eventClass.getField(field).get(null);
        Object listener=Proxy.newProxyInstance(callback.getClassLoader(),new Class<?>[]{callback},(proxy,method,args)->{
            if (method.getDeclaringClass()==Object.class) return switch(method.getName()){ case "hashCode"->System.identityHashCode(proxy); case "equals"->proxy==args[0]; case "toString"->"CALRAREL camera listener"; default->null; };
            consumer.accept(args); return null;
        });
        Class.forName("net.fabricmc.fabric.api.event.Event").getMethod("register",Object.class).invoke(event,listener);
    }

    /**
     * Runs action only while enabled; on any error it tries to restore the camera and then turns
     * the camera off, so one error cannot repeat every tick.
     */
    private void guarded(Checked action) {
        if (!enabled) return;
        try { action.run(); }
        catch (Exception | LinkageError error) {
            try { stop(true); } catch (Exception | LinkageError ignored) {}
            enabled=false; System.err.println("[CALRAREL Legacy] Camera disabled safely: "+error);
        }
    }

    interface Checked { void run() throws Exception; }

    /**
     * Resolves the options, the world and player fields, the camera-type accessors and both
     * third-person constants once, and the other methods rely on these handles.
     */
    private void init(Object client) throws Exception {
        if (ready) return;
        mc=client;
        Class<?> minecraft=Class.forName("net.minecraft.client.Minecraft");
        options=minecraft.getField("options").get(client);
        worldField=minecraft.getField("level"); playerField=minecraft.getField("player");
        Class<?> optionsClass=Class.forName("net.minecraft.client.Options");
        Class<?> type=Class.forName("net.minecraft.client.CameraType");
        getCamera=optionsClass.getMethod("getCameraType"); setCamera=optionsClass.getMethod("setCameraType",type);
        rear=type.getField("THIRD_PERSON_BACK").get(null); front=type.getField("THIRD_PERSON_FRONT").get(null);
        text=Class.forName("net.minecraft.network.chat.Component").getMethod("getString"); ready=true;
    }

    private void receive(Object component) throws Exception {
        // A chat line can arrive before the first tick, so the client is fetched here to
        // initialize.
        if (!ready) init(Class.forName("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null));
        String message=((String)text.invoke(component)).replaceAll("§.","");
        // Every message goes to these three handlers first, whether or not a shot is active.
        RiftShader.receive(message);
        AltarMenu99.receive(message);
        RitualCamera.receive(this,message);
        // The start marker needs both phrases. The other phrases only count while a shot is
        // active: a capture message raises age to at least 25, which is the start of frame's
        // fourth segment; a hits message starts the 16-tick closing move; a stop phrase ends the
        // shot and restores the camera.
        if (message.contains("АЛЫЙ РЕЗОНАНС") && message.contains("Красный Барон")) {
            // A new start marker restarts the shot and restores the camera first.
            if (active) stop(true);
            // Without a loaded world and player no shot begins, and active is already false at
            // this point.
            world=worldField.get(mc); player=playerField.get(mc); if(world==null||player==null) return;
            original=getCamera.invoke(options); initialYaw=((Number)player.getClass().getMethod("getYRot").invoke(player)).floatValue(); active=true; age=0; ending=-1; rendered=false; apply(rear);
            System.out.println("[CALRAREL Legacy] Cinematic started");
        } else if (active && message.startsWith("Алый резонанс: захвачено врагов")) { apply(rear); age=Math.max(age,25); }
        else if (active && message.startsWith("Алый резонанс: удары")) { ending=16; apply(rear); }
        else if (active && (message.contains("Алый резонанс остановлен")||message.contains("Алый резонанс завершён")||message.contains("Безопасная точка возврата"))) stop(true);
    }

    private void tick(Object client) throws Exception {
        // init runs each tick but returns at once after the first time.
        init(client);
        // ShaderAbilities.tick is called on every path out of this method.
        if(!active) { ShaderAbilities.tick(this); return; }
        // A different world or player object, or none at all, ends the shot and restores the
        // camera.
        if(worldField.get(mc)!=world||playerField.get(mc)!=player||world==null||player==null){stop(true);ShaderAbilities.tick(this);return;}
        // The player switched camera type, so the shot ends without overriding that choice.
        if(getCamera.invoke(options)!=applied){stop(false);ShaderAbilities.tick(this);return;}
        age++;
        // age keeps counting during the closing move, so the RitualCamera.timeout limit can cut
        // that move short.
        if(age>=RitualCamera.timeout(this)){stop(true);ShaderAbilities.tick(this);return;}
        // ending counts down from 16 to 0, so the shot stops on the 16th tick after the hits
        // message.
        if(ending>=0){ if(--ending<=0) stop(true); ShaderAbilities.tick(this); return; }
        if(age==12&&!rendered) System.err.println("[CALRAREL Legacy] Cinematic camera render hook not reached");
        ShaderAbilities.tick(this);
    }

    /**
     * Called with the game camera each render frame, and does nothing unless a shot is active and
     * the camera is enabled.
     */
    public static void render(Object camera,float partialTick) {
        CinematicCamera current=instance; if(current==null||!current.active||!current.enabled) return; current.guarded(()->current.frame(camera,partialTick));
    }

    private void frame(Object camera,float partial) throws Exception {
        // The same checks as in tick, but here they only skip the frame; tick does the stopping.
        if(worldField.get(mc)!=world||playerField.get(mc)!=player||getCamera.invoke(options)!=applied) return;
        Class<?> cameraClass=Class.forName("net.minecraft.client.Camera");
        // Camera methods are resolved on the first frame, and setAccessible lets non-public ones
        // be called. eyePosition is bound to the class of the player at that time.
        if(setPosition==null){setPosition=cameraClass.getDeclaredMethod("setPosition",double.class,double.class,double.class);setRotation=cameraClass.getDeclaredMethod("setRotation",float.class,float.class);zoom=cameraClass.getDeclaredMethod("getMaxZoom",float.class);move=cameraClass.getDeclaredMethod("move",float.class,float.class,float.class);for(Method method:new Method[]{setPosition,setRotation,zoom,move})method.setAccessible(true);eyePosition=player.getClass().getMethod("getEyePosition",float.class);}
        Object eye=eyePosition.invoke(player,partial); Class<?> vectorClass=eye.getClass();
        double x=((Number)vectorClass.getMethod("x").invoke(eye)).doubleValue();
        double y=((Number)vectorClass.getMethod("y").invoke(eye)).doubleValue();
        double z=((Number)vectorClass.getMethod("z").invoke(eye)).doubleValue();
        // local is age plus the partial tick clamped to 0..1. The segments run 0-8, 8-18, 18-25
        // and 25-61, then a slow constant orbit, and each one eases on from the previous one's end
        // values. At local 4, progress is smooth(0.5)=0.5, which gives yaw initialYaw+27.5, pitch
        // 4 and distance 8.
        float local=age+Math.max(0f,Math.min(1f,partial)), yaw,cameraPitch,distance;
        if(local<8){float progress=smooth(local/8f);yaw=initialYaw+55f*progress;cameraPitch=-8f+24f*progress;distance=4f+8f*progress;}
        else if(local<18){float progress=smooth((local-8f)/10f);yaw=initialYaw+55f+100f*progress;cameraPitch=16f+12f*progress;distance=12f+3f*progress;}
        else if(local<25){float progress=smooth((local-18f)/7f);yaw=initialYaw+155f+65f*progress;cameraPitch=28f+22f*progress;distance=15f+3f*progress;}
        else if(local<61){float progress=smooth((local-25f)/36f);yaw=initialYaw+220f+85f*progress;cameraPitch=50f-20f*progress;distance=18f+3f*progress;}
        else{yaw=initialYaw+305f+(local-61f)*1.2f;cameraPitch=30f;distance=10f;}
        // The closing move overrides pitch and distance but keeps the yaw. With ending 8 and
        // partial 0, progress is smooth(0.5)=0.5, which gives distance 18 and pitch 40.
        if(ending>=0){float progress=smooth((16-ending+partial)/16f);distance=14f+8f*progress;cameraPitch=30f+20f*progress;}
        // RitualCamera's returned values replace the computed angles and distance, and then the
        // focus point.
        float[] shot=RitualCamera.shot(this,yaw,cameraPitch,distance,partial);
        yaw=shot[0]; cameraPitch=shot[1]; distance=shot[2];
        double[] focus=RitualCamera.focus(this,x,y,z,partial);
        x=focus[0]; y=focus[1]; z=focus[2];
        setPosition.invoke(camera,x,y,z); setRotation.invoke(camera,yaw,cameraPitch);
        // getMaxZoom turns the wanted distance into the one the camera may use, clamped to at
        // least zero, and the camera is pulled back by that amount.
        float max=((Number)zoom.invoke(camera,distance)).floatValue(); move.invoke(camera,-Math.max(0f,max),0f,0f);
        if(!rendered){rendered=true;System.out.println("[CALRAREL Legacy] Cinematic 3D render hook active");}
    }

    /**
     * Smoothstep 3x²-2x³ on the input clamped to 0..1, so 0 gives 0, 0.25 gives 0.15625, 0.5 gives
     * 0.5 and 1 gives 1.
     */
    private static float smooth(float value){float x=Math.max(0f,Math.min(1f,value));return x*x*(3f-2f*x);}

    /**
     * Remembering the applied type lets tick and stop detect a change by the player.
     */
    private void apply(Object type) throws Exception { setCamera.invoke(options,type); applied=type; }

    /**
     * Clears the shader and ritual helpers and resets all shot state even when no shot was
     * running. The original type is put back only if a shot was active, restore is true and the
     * current type is still the one this class set.
     */
    private void stop(boolean restore) throws Exception {
        ShaderAbilities.clear(); RitualCamera.clear(this); boolean wasActive=active; active=false; ending=-1;
        if(wasActive&&restore&&original!=null&&getCamera.invoke(options)==applied) setCamera.invoke(options,original);
        original=null;applied=null;world=null;player=null;
    }
}
