/*
 * Client-side glue for a party menu and two hotkeys, reaching the game only through reflection by
 * name. call, stat and field look up members at runtime and match arguments by their runtime
 * types, and button, send, names and close build on them. keys registers the cast and combo
 * mappings once, tick turns their clicks into chat commands, and init picks which menu page fills
 * a screen.
 */
package ru.calrarel.legacy.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

public final class PartyMenu {
  static final Map<Object,State> states = new WeakHashMap<>();
  static final String[] IDS={"niks","vir","ernest","ivan","azrail","uriel","bard","mira","none"},
      NAMES={"Красный Барон","Вир","Эрнест","Иван Князев","Азраил","Уриель","Бард Песков","Мира","Снять назначение"};
  static Object solo, combo;
  /**
   * Matches a parameter list against actual arguments. A null fits only a reference type, and int
   * and boolean parameters are compared through their box classes, so other primitive parameters
   * never match a non-null argument.
   */
  static boolean ok(Class<?>[] ts,Object[] a){if(ts.length!=a.length)return false;
    for(int i=0;i<ts.length;i++){if(a[i]==null){if(ts[i].isPrimitive())return false;continue;}
      Class<?>t=ts[i];if(t==int.class)t=Integer.class;if(t==boolean.class)t=Boolean.class;if(!t.isInstance(a[i]))return false;}return true;}
  /**
   * Searches declared methods from the runtime class upward, so private and inherited methods are
   * found and the first name-and-argument match wins. Public methods, including interface ones,
   * are tried after that.
   */
  static Object call(Object o,String n,Object...a)throws Exception{for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())for(Method m:c.getDeclaredMethods())if(m.getName().equals(n)&&ok(m.getParameterTypes(),a)){m.setAccessible(true);return m.invoke(o,a);}
  for(Method m:o.getClass().getMethods())if(m.getName().equals(n)&&ok(m.getParameterTypes(),a))return m.invoke(o,a);throw new NoSuchMethodException(n);}
  static Object stat(String cls,String n,Object...a)throws Exception{for(Method m:Class.forName(cls).getMethods())if(Modifier.isStatic(m.getModifiers())&&m.getName().equals(n)&&ok(m.getParameterTypes(),a))return m.invoke(null,a);throw new NoSuchMethodException(n);}
  static Object field(Object o,String n)throws Exception{Class<?>c=o.getClass();while(c!=null){try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(NoSuchFieldException ignored){c=c.getSuperclass();}}throw new NoSuchFieldException(n);}
  static Object mc()throws Exception{return stat("net.minecraft.client.Minecraft","getInstance");}
  static Object comp(String s)throws Exception{return stat("net.minecraft.network.chat.Component","literal",s);}
  static void send(String c)throws Exception{Object connection=call(mc(),"getConnection");if(connection!=null)call(connection,"sendCommand",c);}

  static void button(Object screen,String label,int x,int y,int w,int h,Runnable r)throws Exception{
    Class<?>p=Class.forName("net.minecraft.client.gui.components.Button$OnPress");
    // The proxy runs r on onPress and answers toString, hashCode and equals by label and identity;
    // any other method returns null.
    Object press=Proxy.newProxyInstance(p.getClassLoader(),new Class[]{p},(o,m,a)->{if(m.getName().equals("onPress")){r.run();return null;}
      return switch(m.getName()){case "toString"->label;case "hashCode"->System.identityHashCode(o);case "equals"->o==a[0];default->null;};});
    Object b=stat("net.minecraft.client.gui.components.Button","builder",comp(label),press);
    call(b,"bounds",x,y,w,h);call(screen,"addRenderableWidget",call(b,"build"));}

  static void refresh(Object s){try{call(s,"clearWidgets");AbilitiesGuide.menuInit(s);}catch(Exception e){System.err.println("[CALRAREL F7] "+e);}}
  /**
   * The null is wrapped in an array so varargs passes one null argument rather than no arguments.
   */
  static void close(){try{call(field(mc(),"gui"),"setScreen",new Object[]{null});}catch(Exception ignored){}}

  static List<String> names()throws Exception{Object connection=call(mc(),"getConnection");if(connection==null)return List.of();
    Collection<?>players=(Collection<?>)call(connection,"getOnlinePlayers");TreeSet<String>out=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // Tries the name accessor, then getName. Only names of 1 to 16 letters, digits or underscores
    // are kept, and the case-insensitive set sorts them and keeps just one of, say, Alex and alex.
    for(Object p:players){Object profile=call(p,"getProfile");String name;try{name=(String)call(profile,"name");}catch(Exception e){name=(String)call(profile,"getName");}if(name.matches("[A-Za-z0-9_]{1,16}"))out.add(name);}
    return new ArrayList<>(out);}

  public static void initMain(Object s){HeritageAdmin.main(s);}

  public static void keys(){
    SkillKeys.install();
    UltimateHud.install();
    // If registration fails, solo or combo stays null and tick skips the hotkeys while still
    // ticking the other helpers.
    try{
      Object categoryId=stat("net.minecraft.resources.Identifier","fromNamespaceAndPath","calrarel_legacy","party");
      Object category=stat("net.minecraft.client.KeyMapping$Category","register",categoryId);
      Constructor<?>k=Class.forName("net.minecraft.client.KeyMapping").getConstructor(String.class,int.class,category.getClass());
      // 297/298: GLFW key codes for F8/F9 as default cast/combo bindings.
      solo=stat("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper","registerKeyMapping",k.newInstance("key.calrarel_legacy.cast",297,category));
      combo=stat("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper","registerKeyMapping",k.newInstance("key.calrarel_legacy.combo",298,category));
    }catch(Exception e){System.err.println("[CALRAREL keys] "+e);}
  }
  public static void tick(Object client){
    SkillKeys.tick(client);
    UltimateHud.tick(client);
    try{
    // Both clicks are consumed before the screen check, so presses made while a screen is open are
    // dropped rather than handled later.
    if(solo==null||combo==null)return;Object screen=call(field(client,"gui"),"screen");boolean castPressed=(Boolean)call(solo,"consumeClick"),comboPressed=(Boolean)call(combo,"consumeClick");
    if(screen!=null||field(client,"player")==null)return;if(castPressed)send("archeonult cast");if(comboPressed)send("archeonult combo");
    }catch(Exception e){System.err.println("[CALRAREL keys] "+e);}
  }

  static class State{String selected;int page;}

  /**
   * The finally restores the reserved height even if initMain throws; in that case the footer is
   * not added.
   */
  public static void initBase(Object s){int height=QualitySettings.reserve(s);try{initMain(s);}finally{QualitySettings.restore(s,height);}RitualMenu.footer(s);}

  // ======= Main party screen =======
  public static void init(Object s){
    // The ritual and ability pages take over the screen when they report true; otherwise the base
    // menu is built.
    if(RitualMenu.page(s))return;
    if(AbilityPanel.page(s))return;
    initBase(s);
  }
}
