/*
 * Defines the messages exchanged with remote players and their wire format. Each event is
 * serialized to text by SerializationUtil, encoded as ISO-8859-1 bytes and followed by one byte
 * holding its type id. EventRegistry builds the id table once, on first use, from the nested
 * classes of NearbyEvent that derive from Event and carry @EventType. It sorts them by priority
 * and numbers them from 0. encodeEvent looks up an event's id, and decodeEvent reads the trailing
 * byte, deserializes the rest and checks it against that id's class, so both peers need the same
 * annotated classes and priorities.
 */
package com.evsanix.android.memory.meister.nearby;

import android.util.Log;

import com.evsanix.android.memory.meister.campaign.GameState;
import com.evsanix.android.memory.meister.decoding.SerializationUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyEvent {
    public static class EventRegistry {
        static EventRegistry instance;
        /**
         * ISO-8859-1 maps each character from 0 to 255 to one byte, so text in that range survives
         * the trip through toBytes and fromBytes.
         */
        static Charset charset = Charset.forName("ISO-8859-1");

        Map<Byte, Class<Event>> typeById = new HashMap<Byte, Class<Event> >();

        EventRegistry() {
            Class[] eventTypes = NearbyEvent.class.getDeclaredClasses();
            List<Class<Event>> events = new ArrayList<Class<Event>>();
            for (Class clazz: eventTypes) {
                // Event itself carries no annotation, so only annotated subclasses get ids;
                // isEventType walks up superclasses, so GameDataFlagEvent qualifies through
                // GameDataEvent.
                if (isEventType(clazz) && clazz.getAnnotation(EventType.class) != null)
                    events.add(clazz);
            }
            Collections.sort(events,
                    new Comparator<Class<Event>>() {
                        @Override
                        public int compare(Class<Event> e1, Class<Event> e2) {
                            // Ascending priority decides the ids: GameDataEvent is 0,
                            // GameDataRequestEvent 1, GameDataFlagEvent 2, ResetEvent 3, PingEvent
                            // 4, StringArrayEvent 5, StringListEvent 6, StringEvent 7 and IntEvent
                            // 8.
                            return Integer.compare(e1.getAnnotation(EventType.class).priority(), e2.getAnnotation(EventType.class).priority());
                        }
                    });
            for (byte i=0; i<events.size(); i++){
                Log.i("NearbyEvent", "found event type: "+events.get(i).getName());
                typeById.put(i, events.get(i));
            }
        }

        static EventRegistry getInstance() {
            if (instance == null) {
                instance = new EventRegistry();
            }
            return instance;
        }

        public static Event decodeEvent(byte[] msg)
                throws ClassNotFoundException, IllegalAccessException,
                InstantiationException, NoSuchMethodException, InvocationTargetException {

            if (msg == null || msg.length == 0)
                throw new ClassNotFoundException("empty event message");
            // The type id is the last byte because encodeEvent appends it after the body.
            byte type = msg[msg.length-1];
            byte[] eventBytes = Arrays.copyOfRange(msg, 0, msg.length-1);
            Class<Event> eventClass = getInstance().typeById.get(type);
            if (eventClass == null)
                throw new ClassNotFoundException("unknown event type " + type);
            // The body is deserialized on its own and the id only checks the result; a mismatch
            // raises ClassNotFoundException, just like an unknown id.
            Event event = Event.fromBytes(eventBytes);
            if (!eventClass.isInstance(event))
                throw new ClassNotFoundException("event does not match type " + eventClass.getName());
            return event;
        }

        static boolean isEventType (Class clazz){
            if (clazz == null) return false;
            if (clazz.equals(Event.class)) return true;
            return isEventType(clazz.getSuperclass());
        }

        public static byte[] encodeEvent(Event event) {
            // -1 cannot clash with a real id, since ids count up from 0.
            byte type = -1;
            for (Byte id : getInstance().typeById.keySet()) {
                // Matching is by exact class name, so a subclass instance gets its own id and not
                // its parent's.
                if (getInstance().typeById.get(id).getName().equals(event.getClass().getName())){
                    type = id;
                    break;
                }
            }
            if (type == -1)
                throw new RuntimeException(" Could not find event "+event.getClass()+" in Map "+Arrays.toString(getInstance().typeById.values().toArray(new Class[0])));

            byte[] ret = event.toBytes();
            // For example, a 10-byte body becomes 11 bytes, with the id at index 10.
            ret = Arrays.copyOf(ret, ret.length+1);
            ret[ret.length-1] = type;
            return ret;
        }

        static byte[] encodeString(String text ){
            return text.getBytes(charset);
        }
    }

    static abstract class Event {
        String sender = null;

        /**
         * Set by the code that builds an event, as NearbyConnection does with the endpoint id for
         * disconnect events.
         */
        public void setSender(String sender) {
            this.sender = sender;
        }

        public String serialize() {
            return SerializationUtil.serialize(this);
        }

        byte[] toBytes(){
            return EventRegistry.encodeString(SerializationUtil.serialize(this));
        }
        public static Event fromBytes(byte[] msg ) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            try {
                return (Event) SerializationUtil.deserialize(new String(msg, EventRegistry.charset));
            } catch (Exception e) {
                Log.e("EventI"," fromBytes got problem with String:"+new String(msg), e);
                // Rethrows the original exception after logging, so decodeEvent's caller still
                // sees it.
                throw e;
            }
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface EventType {
        /**
         * A smaller priority gives a smaller id, so changing any priority renumbers the ids sent
         * between devices.
         */
        int priority();
    }

    // ping event
    @EventType(priority = 5)
    public static class PingEvent extends Event {

        PingEvent() {

        }

    }

    @EventType(priority = 4)
    public static class ResetEvent extends Event {

        ResetEvent() {

        }

    }

    @EventType(priority = 3)
    public static class GameDataFlagEvent extends GameDataEvent {
        boolean flag;

        GameDataFlagEvent() {

        }

        GameDataFlagEvent(GameState gameData, boolean flag) {
            super(gameData);
            this.flag = flag;
        }

    }

    @EventType(priority = 2)
    public static class GameDataRequestEvent extends GameDataEvent{
        GameDataRequestEvent() {

        }

        GameDataRequestEvent(GameState gameData) {
            super(gameData);
        }

    }

    @EventType(priority = 1)
    public static class GameDataEvent extends Event {
        GameState gameData;

        GameDataEvent(){

        }

        GameDataEvent(GameState gameData){
            this.gameData=gameData;
        }
    }

    @EventType(priority = 9)
    public static class IntEvent extends Event {
        int value;
    }


    @EventType(priority = 8)
    public static class StringEvent extends Event {
        String text;
    }

    @EventType(priority = 7)
    public static class StringListEvent extends Event {
        String[] items;

        StringListEvent(){

        }

        StringListEvent(String[] items){
            this.items = items;
        }


    }

    @EventType(priority = 6)
    public static class StringArrayEvent extends Event {
        String[] names ;

        StringArrayEvent(){
        }
        StringArrayEvent(String[] names){
            this.names = names;
        }
    }
}
