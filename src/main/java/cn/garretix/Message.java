/*
 * Pairs an integer id with a dictionary body. RouteCenter.MessageNative reads both package-private
 * fields directly.
 */
package cn.garretix;

public class Message {
    int Id = 0;
    GarreTixDictionary body = null;

    public Message(int _id, GarreTixDictionary _dic){
        Id = _id;
        body = _dic;
    }

    public GarreTixDictionary getBody(){
        return body;
    }

    public int getId(){
        return Id;
    }
};
