/*
 * Adds nothing to AudioGet and serves as a concrete subclass of it.
 */
package me.belratro.auth;

import me.belratro.api.AudioGet;

public class DefaultRequest extends AudioGet {

}
