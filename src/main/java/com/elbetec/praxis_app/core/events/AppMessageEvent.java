/*
 * Mutable event carried on the app message stream. Its fields start as empty strings, and the
 * fluent setters return the same instance, so an event can be built and posted in one expression.
 */
package com.elbetec.praxis_app.core.events;

public class AppMessageEvent {

    public String type = "";
    public String message = "";
    public String description = "";
    public String code = "";

    public AppMessageEvent(){
        super();
    }

    public AppMessageEvent(String message){
        this();
        this.message = message;
    }

    public AppMessageEvent code (String code){
        this.code = code;
        return this;
    }

    public AppMessageEvent desc (String description){
        this.description = description;
        return this;
    }

    public AppMessageEvent type (String type){
        this.type = type;
        return this;
    }
}
