/*
 * Pairs a message text with an integer type; the constructor takes the message first.
 */
package mobi.vallefen.callbacks;

/**
 * Klasa komunikatów systemowych
 **/

public class SystemMessage {

    public int type;
    public String message;

    public SystemMessage(String message, int type){
        this.type = type;
        this.message = message;
    }
}
