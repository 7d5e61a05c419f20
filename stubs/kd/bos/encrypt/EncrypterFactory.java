// Host platform stand-in: gives the pass-through Encrypter.
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
