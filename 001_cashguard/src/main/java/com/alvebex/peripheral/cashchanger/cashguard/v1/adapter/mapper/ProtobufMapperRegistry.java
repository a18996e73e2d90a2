/*
 * Converts domain models to protobuf messages and back through mappers looked up by the exact pair
 * of domain class and protobuf class. Mappers are registered first through a chainable call, and
 * conversions in either direction then fetch the same mapper from one shared concurrent map.
 */
package com.alvebex.peripheral.cashchanger.cashguard.v1.adapter.mapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtobufMapperRegistry {

    private final Map<ClassPair<?, ?>, Mapper<?, ?>> mappers = new ConcurrentHashMap<>();

    public <T, U> ProtobufMapperRegistry registerMapper(Class<T> domainType, Class<U> protobufType,
        Mapper<T, U> mapper) {
        ClassPair<T, U> key = new ClassPair<>(domainType, protobufType);
        // Registering the same class pair again replaces the earlier mapper, and ConcurrentHashMap
        // rejects a null mapper with a NullPointerException.
        mappers.put(key, mapper);
        return this;
    }

    public <T, U> U fromModel(T model, Class<U> protobufType) {
        if (model == null) {
            throw new IllegalArgumentException("Model cannot be null");
        }
        // Lookup uses the model's runtime class, so a subclass of the registered domain type finds
        // no mapper and ends in the exception below.
        Mapper<T, U> mapper = findMapper(model.getClass(), protobufType);
        if (mapper == null) {
            throw new IllegalArgumentException(
                "No mapper found for model type: %s and protobuf type: %s".formatted(model.getClass(),
                    protobufType));
        }
        return mapper.toProtobuf(model);
    }

    public <T, U> T toDomain(U protobuf, Class<T> domainType) {
        if (protobuf == null) {
            throw new IllegalArgumentException("Protobuf cannot be null");
        }
        Mapper<T, U> mapper = findMapper(domainType, protobuf.getClass());
        if (mapper == null) {
            throw new IllegalArgumentException(
                "No mapper found for protobuf type: %s and domain type: %s".formatted(protobuf.getClass(),
                    domainType));
        }
        return mapper.fromProtobuf(protobuf);
    }

    @SuppressWarnings("unchecked")
    private <T, U> Mapper<T, U> findMapper(Class<?> domainType, Class<?> protobufType) {
        ClassPair<?, ?> key = new ClassPair<>(domainType, protobufType);
        // The unchecked cast holds because registerMapper stores a Mapper<T, U> only under the key
        // built from Class<T> and Class<U>.
        return (Mapper<T, U>) mappers.get(key);
    }

    private record ClassPair<T, U>(Class<T> domainType, Class<U> protobufType) {

    }

    public interface Mapper<T, U> {

        U toProtobuf(T model);
        T fromProtobuf(U protobuf);
    }
}
