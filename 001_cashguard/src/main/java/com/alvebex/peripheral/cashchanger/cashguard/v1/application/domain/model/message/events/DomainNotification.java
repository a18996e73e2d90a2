package com.alvebex.peripheral.cashchanger.cashguard.v1.application.domain.model.message.events;

/** Something the cash changer reports without being asked. */
public interface DomainNotification {}
