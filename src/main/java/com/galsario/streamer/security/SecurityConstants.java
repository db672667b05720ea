/*
 * Empty final holder for security constants; it declares no members.
 */
package com.galsario.streamer.security;

public final class SecurityConstants
{
}
