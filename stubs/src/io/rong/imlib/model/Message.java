/* Stand-in for the IM SDK's received message (io.rong.imlib.model.Message); the app only passes it on. */
package io.rong.imlib.model;

public class Message {
}
