/*
 * Registers an in-memory provider whose KeyStore and AES KeyGenerator services share one
 * alias-to-key map per provider instance, so a key generated under an alias is then seen by
 * containsAlias and getKey.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric does not have. It is not the
 * project's code: the phone's keystore holds the vault key there. Keys live in memory, one map
 * per provider instance; they are real AES keys, so the JVM's own AES/GCM does the encryption.
 * Only the members the vault calls work: KeyStore load, containsAlias, getKey, and the AES
 * KeyGenerator initialised with a KeyGenParameterSpec (its alias and key size).
 */
public final class AndroidKeyStoreProvider extends Provider {

  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Keystore de l'appareil, en mémoire (hôte de test)");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object param) { return new Store(keys); }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object param) { return new Generator(keys); }
    });
  }

  static final class Store extends KeyStoreSpi {
    private final Map<String, SecretKey> keys;

    Store(Map<String, SecretKey> keys) { this.keys = keys; }

    @Override public void engineLoad(InputStream in, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }

    // Le coffre n'appelle rien d'autre.
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    /**
     * Android's keystore deletes the entry here; this stub throws instead.
     */
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
  }

  static final class Generator extends KeyGeneratorSpi {
    private final Map<String, SecretKey> keys;
    private KeyGenParameterSpec spec;

    Generator(Map<String, SecretKey> keys) { this.keys = keys; }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec attendu");
      spec = (KeyGenParameterSpec) params;
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("non initialisé");
      try {
        KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
        // Only the spec's alias and key size are read here; its purposes, block modes and padding
        // are ignored, whereas Android's keystore restricts the key to them.
        aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        SecretKey key = aes.generateKey();
        keys.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
