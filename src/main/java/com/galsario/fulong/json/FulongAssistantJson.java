package com.galsario.fulong.json;

/**
 * Up to two assistants joining a support session: each one's id and mode (null = none).
 */
public class FulongAssistantJson {
    public Integer id1;
    public Integer mode1;
    public Integer id2;
    public Integer mode2;
}
