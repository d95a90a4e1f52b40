package com.fp.armas.mail;

/**
 * Notificaciones a los clientes; ScheduleXMLSolicitud solo usa su nombre para su logger.
 */
public class ScheduleNotificacionCliente {
}
