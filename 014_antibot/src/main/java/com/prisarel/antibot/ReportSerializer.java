package com.prisarel.antibot;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ReportSerializer implements JsonSerializer<ConnectionHolder2> {

    final CounterOwner owner;

    @Override
    public JsonElement serialize(ConnectionHolder2 holder, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(holder.value);
    }

     ReportSerializer(CounterOwner owner) {
        this.owner = owner;
    }
}
