// Host platform stand-in: the encrypter; the stand-in stores no encrypted values, so decode returns its input.
package kd.bos.encrypt;

public class Encrypter {

    Encrypter() {
    }

    public String decode(String value) {
        return value;
    }
}
