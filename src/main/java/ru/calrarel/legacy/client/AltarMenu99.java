/*
 * Client-side altar menu for picking a hero and binding a Minecraft nickname to it. Incoming
 * messages go to receive, which branches on their prefix: ritual status is forwarded to
 * RitualMenu, an acknowledgement updates the active screen's State, and an open request builds a
 * new screen on the client thread. Each screen's State sits in a weak map keyed by that screen, so
 * init can rebuild widgets from it. Game classes and methods are reached by reflection through
 * PartyMenu helpers.
 */
package ru.calrarel.legacy.client;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public final class AltarMenu99 {
    /**
     * IDS, NAMES and DEFAULTS are parallel arrays indexed by hero number, so all three must keep
     * the same length and order.
     */
    static final String[] IDS={"niks","vir","ernest","uriel","azrail","ivan","bard","mira"};
    static final String[] NAMES={"Красный Барон","Вир","Эрнест","Уриель","Азраил","Иван Князев","Бард Песков","Мира"};
    static final String[] DEFAULTS={"PlayerOne","PlayerTwo","","PlayerFour","PlayerFive","PlayerSix","PlayerSeven","PlayerEight"};
    /**
     * Weak keys let a State be collected once its screen is no longer reachable.
     */
    static final Map<Object,State> states=new WeakHashMap<>();
    /**
     * last and lastTime hold the previous open message and its nanoTime for the repeat check in
     * receive.
     */
    static String last="";
    static long lastTime;
    static WeakReference<Object> active=new WeakReference<>(null);

    static class State {
        int hero;
        String nick;
        String status="Список героев • любое место";
        Object edit;
        boolean saving;

        State(int hero,String nick){this.hero=hero;this.nick=nick;}
    }

    /**
     * Runs r through the client's execute method, and failures are only logged.
     */
    static void onClient(Runnable r){
        try{PartyMenu.call(PartyMenu.mc(),"execute",r);}catch(Exception e){QualitySettings.warn(e);}
    }

    public static void receive(String m) {
        String ackPrefix="[CALRAREL CINEMA] ALTARACK101 ",statusPrefix="[CALRAREL CINEMA] RITUALSTATUS101 ",openPrefix="[CALRAREL CINEMA] ALTAR99 ";
        if(m.startsWith(statusPrefix)){String arg=m.substring(statusPrefix.length());onClient(()->RitualMenu.receiveStatus(arg));return;}
        if(m.startsWith(ackPrefix)){
            onClient(()->{
                Object scr=active.get();
                State s=states.get(scr);
                if(s!=null){
                    String reply=m.substring(ackPrefix.length());
                    // A reply such as "OK Steve" becomes "✓ Steve". Any other reply loses its
                    // first four characters, so "ERR bad" becomes "! bad".
                    s.status=reply.startsWith("OK ")?"✓ "+reply.substring(3):"! "+reply.substring(4);
                    s.saving=false;
                    refresh(scr);
                }
            });
            return;
        }
        if(!m.startsWith(openPrefix))return;
        long t=System.nanoTime();
        // ignore the same open message repeated within half a second
        if(m.equals(last)&&t-lastTime<500_000_000L)return;
        last=m;lastTime=t;
        String[] parts=m.substring(openPrefix.length()).split(" ",2);
        // An unknown id gives indexOf -1, which is clamped to hero 0. For example, "bard Steve"
        // gives hero 6 with nick Steve, and "x -" gives hero 0 with DEFAULTS[0].
        int hero=Math.max(0,Arrays.asList(IDS).indexOf(parts[0]));
        String nick=parts.length>1&&!parts[1].equals("-")?parts[1]:DEFAULTS[hero];
        onClient(()->open(hero,nick));
    }

    static void open(int hero,String nick){
        try{
            Object s=Class.forName("ru.calrarel.legacy.client.LegacyMenu$LegacyScreen").getConstructor().newInstance();
            // The State is registered before setScreen, so that init, which looks the screen up in
            // this map, finds it.
            states.put(s,new State(hero,nick));
            active=new WeakReference<>(s);
            PartyMenu.call(PartyMenu.field(PartyMenu.mc(),"gui"),"setScreen",s);
        }catch(Exception e){QualitySettings.warn(e);}
    }

    public static void init(Object s){
        State st=states.get(s);if(st==null){PartyMenu.init(s);return;}
        try{
            // On a rebuild, this keeps the text already typed into the old edit box before a new
            // box replaces it.
            if(st.edit!=null)st.nick=(String)PartyMenu.call(st.edit,"getValue");
            int sw=(Integer)PartyMenu.field(s,"width"),sh=(Integer)PartyMenu.field(s,"height");
            // Width is capped at 310 with at least 8 pixels on each side. For example, a screen
            // 200 wide gives w=184 and x=8.
            int w=Math.min(310,sw-16),x=(sw-w)/2,y=Math.max(8,(sh-145)/2),step=26;
            Object font=PartyMenu.field(s,"font"),eb=null;
            Class<?> edit=Class.forName("net.minecraft.client.gui.components.EditBox");
            Object title=PartyMenu.comp("Ник игрока");
            // Uses the first public constructor whose parameter types accept these six arguments.
            for(Constructor<?> c:edit.getConstructors()){Object[] a={font,x,y+step,w,20,title};if(PartyMenu.ok(c.getParameterTypes(),a)){eb=c.newInstance(a);break;}}
            if(eb==null)throw new NoSuchMethodException("EditBox(Font,int,int,int,int,Component)");
            st.edit=eb;
            PartyMenu.call(eb,"setMaxLength",16);
            PartyMenu.call(eb,"setValue",st.nick);
            // The hint is optional, so a failure here is ignored.
            try{PartyMenu.call(eb,"setHint",PartyMenu.comp("Введите ник Minecraft"));}catch(Exception ignored){}
            PartyMenu.call(s,"addRenderableWidget",eb);
            PartyMenu.call(s,"setInitialFocus",eb);
            // Cycles through the heroes modulo IDS.length and resets the box to the new hero's
            // default nick.
            PartyMenu.button(s,"Герой: "+NAMES[st.hero]+"  ›",x,y,w,20,()->{st.hero=(st.hero+1)%IDS.length;try{PartyMenu.call(st.edit,"setValue",DEFAULTS[st.hero]);}catch(Exception e){QualitySettings.warn(e);}st.status="Редактирование списка героев";refresh(s);});
            // The trimmed nick must be 1–16 letters, digits or underscores. While saving is true,
            // this button's label offers a retry until an acknowledgement clears it.
            PartyMenu.button(s,st.saving?"Ожидание ответа — повторить":"Сохранить ник героя",x,y+step*2+1,w,20,()->{try{String n=((String)PartyMenu.call(st.edit,"getValue")).trim();if(!n.matches("[A-Za-z0-9_]{1,16}")){st.status="! Ник должен содержать 1–16 символов";refresh(s);return;}st.saving=true;st.status="Отправлено. Ожидаем сервер…";refresh(s);PartyMenu.send("archeonritual bindhero "+IDS[st.hero]+" "+n);}catch(Exception e){st.saving=false;st.status="! Ошибка отправки";refresh(s);QualitySettings.warn(e);}});
            // Shows the latest status and, when clicked, asks the server for the ritual status.
            PartyMenu.button(s,st.status,x,y+step*3+1,w,20,()->{try{PartyMenu.send("archeonritual status");}catch(Exception e){QualitySettings.warn(e);}});
            PartyMenu.button(s,"Закрыть",x,y+step*4+1,w,20,PartyMenu::close);
        }catch(Exception e){QualitySettings.warn(e);PartyMenu.close();}
    }

    /**
     * Clears all widgets and hands the screen to AbilitiesGuide.menuInit.
     */
    static void refresh(Object s){try{PartyMenu.call(s,"clearWidgets");AbilitiesGuide.menuInit(s);}catch(Exception e){QualitySettings.warn(e);}}
}
