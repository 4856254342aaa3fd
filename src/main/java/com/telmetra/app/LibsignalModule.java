/*
 * Bridges Signal Protocol operations to React Native as promise-based methods, resolving results
 * or rejecting with an error code. init loads or creates one InMemorySignalProtocolStore in the
 * store field, and the other stateful methods reach it through requireStore. The identity,
 * registration id, prekeys, sessions and peer identity keys are also written to an
 * EncryptedSignalStore under prefixed string keys, so loadOrCreateStore can rebuild the store on
 * the next start. One-time prekey ids come from nextPreKeyId, which is saved with the keys.
 * Encrypt and decrypt save the session after each message, and three diagnostic methods exercise
 * key generation, a two-store exchange and a reload cycle.
 */
package com.telmetra.app;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.DuplicateMessageException;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidVersionException;
import org.signal.libsignal.protocol.LegacyMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.UntrustedIdentityException;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.signal.libsignal.protocol.util.KeyHelper;

/**
 * Signal Protocol bridge. Keys, sessions and prekeys live in an in-memory store
 * and are mirrored to EncryptedSignalStore so they survive app restarts.
 */
public final class LibsignalModule extends ReactContextBaseJavaModule {

  /**
   * Built on the first getPersist call, not in the constructor, so the encrypted store is only
   * constructed when a method needs storage; every persisted read and write then goes through this
   * one instance.
   */
  private final Lazy<EncryptedSignalStore> persistDelegate;

  /**
   * Null until init or persistenceTest loads it, and set back to null by wipe; requireStore turns
   * a missing init into an IllegalStateException with a readable message.
   */
  private InMemorySignalProtocolStore store;
  /**
   * Id for the next one-time prekey. It advances by the count of each generated bundle and is
   * saved as nextPreKeyId, so ids are not reused after a restart: after bundles of 100 and then 50
   * prekeys it is 151.
   */
  private int nextPreKeyId = 1;

  public LibsignalModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The lambda runs only when the Lazy is first read, and it reads the application context at
    // that point.
    persistDelegate = LazyKt.lazy(() -> new EncryptedSignalStore(getReactApplicationContext()));
  }

  private EncryptedSignalStore getPersist() {
    return persistDelegate.getValue();
  }

  @Override
  public String getName() {
    // JavaScript finds this module under this name.
    return "Libsignal";
  }

  private String b64e(byte[] b) {
    // NO_WRAP keeps the output on one line with no line breaks, so it fits in JSON and bridge
    // strings; b64d decodes with the same flag.
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  private byte[] b64d(String s) {
    return Base64.decode(s, Base64.NO_WRAP);
  }

  private String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Masking with 0xff gives a value from 0 to 255, so each byte prints as exactly two digits;
      // byte -1 becomes ff.
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /** Storage key of the form prefix + name + ":" + deviceId. */
  private String addrKey(String prefix, SignalProtocolAddress address) {
    // For prefix "session:", name "peer" and device 1 the key is "session:peer:1".
    return prefix + address.getName() + ":" + address.getDeviceId();
  }

  /** Reverses {@link #addrKey}: strips the prefix and splits name and device id at the last ':'. */
  private SignalProtocolAddress parseAddr(String key, String prefix) {
    String rest = key.startsWith(prefix) ? key.substring(prefix.length()) : key;
    // Splitting at the last ':' keeps names that contain ':' whole: "session:a:b:2" gives name
    // "a:b" and device 2.
    int separator = rest.lastIndexOf(':');
    String name = separator < 0 ? rest : rest.substring(0, separator);
    return new SignalProtocolAddress(name, Integer.parseInt(rest.substring(separator + 1)));
  }

  private InMemorySignalProtocolStore requireStore() {
    InMemorySignalProtocolStore current = this.store;
    if (current == null) {
      throw new IllegalStateException("libsignal not initialised \u2014 call init() first");
    }
    return current;
  }

  private InMemorySignalProtocolStore newStore() {
    // Builds a throwaway store with its own new identity and registration id. The test methods use
    // it as the other party, and nothing in it is persisted.
    return new InMemorySignalProtocolStore(IdentityKeyPair.generate(), KeyHelper.generateRegistrationId(false));
  }

  /**
   * Stores a fresh signed prekey, Kyber prekey and count one-time prekeys starting at
   * firstPreKeyId, and returns the public parts as JSON. Signed and Kyber prekeys are never
   * removed, so each bundle takes the next unused ids and the ones a peer may still hold stay.
   */
  private JSONObject buildBundle(InMemorySignalProtocolStore signalStore, int count, int firstPreKeyId) throws JSONException {
    IdentityKeyPair identityKeyPair = signalStore.getIdentityKeyPair();
    // These ids are the stored record count plus one. Signed and Kyber prekeys are never removed,
    // so the stored ids run from 1 to n and n+1 is free: after two bundles, both ids are 3. They
    // are counted apart from the one-time prekey ids.
    int signedPreKeyId = signalStore.loadSignedPreKeys().size() + 1;
    int kyberPreKeyId = signalStore.loadKyberPreKeys().size() + 1;
    ECKeyPair signedPreKeyPair = ECKeyPair.generate();
    // The identity private key signs the serialized public prekey, and a peer checks that
    // signature against identityKey when it processes the bundle.
    byte[] signedPreKeySignature = identityKeyPair.getPrivateKey().calculateSignature(signedPreKeyPair.getPublicKey().serialize());
    signalStore.storeSignedPreKey(
        signedPreKeyId, new SignedPreKeyRecord(signedPreKeyId, System.currentTimeMillis(), signedPreKeyPair, signedPreKeySignature));
    // The Kyber key is signed the same way as the signed prekey and published next to it.
    KEMKeyPair kyberPreKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
    byte[] kyberPreKeySignature = identityKeyPair.getPrivateKey().calculateSignature(kyberPreKeyPair.getPublicKey().serialize());
    signalStore.storeKyberPreKey(
        kyberPreKeyId, new KyberPreKeyRecord(kyberPreKeyId, System.currentTimeMillis(), kyberPreKeyPair, kyberPreKeySignature));
    JSONArray preKeys = new JSONArray();
    int preKeyId = firstPreKeyId;
    // A count of zero stores no one-time prekeys and leaves preKeys empty. fetchedFrom then
    // throws, because it reads element 0.
    for (int n = 0; n < count; n++) {
      ECKeyPair preKeyPair = ECKeyPair.generate();
      signalStore.storePreKey(preKeyId, new PreKeyRecord(preKeyId, preKeyPair));
      preKeys.put(new JSONObject().put("id", preKeyId).put("key", b64e(preKeyPair.getPublicKey().serialize())));
      preKeyId++;
    }
    byte[] identityKey = identityKeyPair.getPublicKey().serialize();
    // deviceId is written as 1, the device id the rest of this module uses for every peer address.
    return new JSONObject()
        .put("registrationId", signalStore.getLocalRegistrationId())
        .put("deviceId", 1)
        .put("identityKey", b64e(identityKey))
        .put("signedPreKeyId", signedPreKeyId)
        .put("signedPreKey", b64e(signedPreKeyPair.getPublicKey().serialize()))
        .put("signedPreKeySignature", b64e(signedPreKeySignature))
        .put("kyberPreKeyId", kyberPreKeyId)
        .put("kyberPreKey", b64e(kyberPreKeyPair.getPublicKey().serialize()))
        .put("kyberPreKeySignature", b64e(kyberPreKeySignature))
        .put("preKeys", preKeys);
  }

  /** Turns a full bundle into the form a peer fetches: only the first one-time prekey is kept. */
  private JSONObject fetchedFrom(JSONObject bundle) throws JSONException {
    // Throws JSONException when preKeys is empty.
    JSONObject firstPreKey = bundle.getJSONArray("preKeys").getJSONObject(0);
    // Copies through toString, so the remove below changes only the copy and not the caller's
    // bundle.
    JSONObject fetched =
        new JSONObject(bundle.toString())
            .put("preKeyId", firstPreKey.getInt("id"))
            .put("preKey", firstPreKey.getString("key"));
    fetched.remove("preKeys");
    return fetched;
  }

  private String generateBundleJson(int count) throws IOException, InvalidAlgorithmParameterException,
          InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException, JSONException, InvalidKeyIdException {
    InMemorySignalProtocolStore signalStore = requireStore();
    // The counter moves only after buildBundle returns, so a failed build reuses the same ids on
    // the next call.
    int firstPreKeyId = this.nextPreKeyId;
    JSONObject bundle = buildBundle(signalStore, count, firstPreKeyId);
    this.nextPreKeyId += count;
    int signedPreKeyId = bundle.getInt("signedPreKeyId");
    int kyberPreKeyId = bundle.getInt("kyberPreKeyId");
    // Only the newest signed and Kyber prekeys are written here; earlier ones were written by
    // earlier calls.
    getPersist().putBytes("signedprekey:" + signedPreKeyId, signalStore.loadSignedPreKey(signedPreKeyId).serialize());
    getPersist().putBytes("kyberprekey:" + kyberPreKeyId, signalStore.loadKyberPreKey(kyberPreKeyId).serialize());
    int endPreKeyId = this.nextPreKeyId;
    // Walks exactly the ids buildBundle just used: with firstPreKeyId 11 and count 5, that is 11
    // to 15.
    for (int preKeyId = firstPreKeyId; preKeyId < endPreKeyId; preKeyId++) {
      getPersist().putBytes("prekey:" + preKeyId, signalStore.loadPreKey(preKeyId).serialize());
    }
    // The counter is saved after the keys, so a reload starts past every id already written.
    getPersist().putInt("nextPreKeyId", this.nextPreKeyId);
    return bundle.toString();
  }

  private void loadOrCreateStore() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
          CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
          org.signal.libsignal.protocol.InvalidKeyException, InvalidMessageException {
    // A stored identity selects the restore path; without one, this is a first run.
    if (getPersist().hasIdentity()) {
      // Throws NullPointerException when hasIdentity is true but no identity bytes come back.
      IdentityKeyPair identityKeyPair = new IdentityKeyPair(Objects.requireNonNull(getPersist().getBytes("identity")));
      // A missing registration id reads as 0.
      int registrationId = getPersist().getInt("regId", 0);
      InMemorySignalProtocolStore signalStore = new InMemorySignalProtocolStore(identityKeyPair, registrationId);
      for (String key : getPersist().listKeysWithPrefix("signedprekey:")) {
        // The id is the text after the last ':', so "prekey:42" gives 42.
        int id = Integer.parseInt(key.substring(key.lastIndexOf(':') + 1));
        byte[] record = Objects.requireNonNull(getPersist().getBytes(key));
        signalStore.storeSignedPreKey(id, new SignedPreKeyRecord(record));
      }
      for (String key : getPersist().listKeysWithPrefix("kyberprekey:")) {
        int id = Integer.parseInt(key.substring(key.lastIndexOf(':') + 1));
        byte[] record = Objects.requireNonNull(getPersist().getBytes(key));
        signalStore.storeKyberPreKey(id, new KyberPreKeyRecord(record));
      }
      for (String key : getPersist().listKeysWithPrefix("prekey:")) {
        int id = Integer.parseInt(key.substring(key.lastIndexOf(':') + 1));
        byte[] record = Objects.requireNonNull(getPersist().getBytes(key));
        signalStore.storePreKey(id, new PreKeyRecord(record));
      }
      // Session keys carry a name and a device id, so parseAddr rebuilds the full address.
      for (String key : getPersist().listKeysWithPrefix("session:")) {
        SignalProtocolAddress address = parseAddr(key, "session:");
        byte[] record = Objects.requireNonNull(getPersist().getBytes(key));
        signalStore.storeSession(address, new SessionRecord(record));
      }
      for (String key : getPersist().listKeysWithPrefix("peeridentity:")) {
        SignalProtocolAddress address = parseAddr(key, "peeridentity:");
        byte[] record = Objects.requireNonNull(getPersist().getBytes(key));
        // Peer identities are loaded into the store, so identity-change checks still work after a
        // restart.
        signalStore.saveIdentity(address, new IdentityKey(record));
      }
      store = signalStore;
      // A missing counter restarts at 1.
      nextPreKeyId = getPersist().getInt("nextPreKeyId", 1);
      return;
    }
    // First run: a new identity and registration id are generated and saved at once. No prekeys
    // exist until getPublicBundle is called.
    IdentityKeyPair identityKeyPair = IdentityKeyPair.generate();
    int registrationId = KeyHelper.generateRegistrationId(false);
    store = new InMemorySignalProtocolStore(identityKeyPair, registrationId);
    getPersist().putBytes("identity", identityKeyPair.serialize());
    getPersist().putInt("regId", registrationId);
    getPersist().putInt("nextPreKeyId", 1);
    nextPreKeyId = 1;
  }

  private void persistSession(InMemorySignalProtocolStore signalStore, SignalProtocolAddress address) throws IOException,
          InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
          NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    // Saves the session under its address key. The peer identity is written only when the store
    // knows one, so a missing identity leaves any older stored value in place.
    getPersist().putBytes(addrKey("session:", address), signalStore.loadSession(address).serialize());
    IdentityKey identity = signalStore.getIdentity(address);
    if (identity != null) {
      getPersist().putBytes(addrKey("peeridentity:", address), identity.serialize());
    }
  }

  /** Builds an outbound session with peerId from a fetched bundle. */
  private void processFetched(InMemorySignalProtocolStore signalStore, String peerId, JSONObject json) throws JSONException,
          org.signal.libsignal.protocol.InvalidKeyException, UntrustedIdentityException {
    // The device id comes from the JSON and defaults to 1; the rest of this module uses device 1
    // for every peer.
    SignalProtocolAddress address = new SignalProtocolAddress(peerId, json.optInt("deviceId", 1));
    int registrationId = json.getInt("registrationId");
    int deviceId = json.optInt("deviceId", 1);
    int preKeyId = json.getInt("preKeyId");
    ECPublicKey preKey = new ECPublicKey(b64d(json.getString("preKey")));
    int signedPreKeyId = json.getInt("signedPreKeyId");
    ECPublicKey signedPreKey = new ECPublicKey(b64d(json.getString("signedPreKey")));
    byte[] signedPreKeySignature = b64d(json.getString("signedPreKeySignature"));
    IdentityKey identityKey = new IdentityKey(b64d(json.getString("identityKey")));
    int kyberPreKeyId = json.getInt("kyberPreKeyId");
    KEMPublicKey kyberPreKey = new KEMPublicKey(b64d(json.getString("kyberPreKey")));
    byte[] kyberPreKeySignature = b64d(json.getString("kyberPreKeySignature"));
    PreKeyBundle bundle =
        new PreKeyBundle(registrationId, deviceId, preKeyId, preKey, signedPreKeyId, signedPreKey,
            signedPreKeySignature, identityKey, kyberPreKeyId, kyberPreKey, kyberPreKeySignature);
    // process checks both prekey signatures against identityKey and records the outbound session
    // and the peer identity in signalStore. It throws if a signature or key is invalid or the
    // identity is not trusted.
    new SessionBuilder(signalStore, address).process(bundle);
  }

  private CiphertextMessage enc(InMemorySignalProtocolStore signalStore, String peerId, String plaintext)
          throws NoSessionException, UntrustedIdentityException {
    // Always device 1. Until the peer replies, the result is a PreKeySignalMessage carrying the
    // data the peer needs to set up its session.
    SessionCipher cipher = new SessionCipher(signalStore, new SignalProtocolAddress(peerId, 1));
    byte[] bytes = plaintext.getBytes(StandardCharsets.UTF_8);
    return cipher.encrypt(bytes);
  }

  /** Type 3 is a PreKeySignalMessage, anything else a SignalMessage. */
  private String dec(InMemorySignalProtocolStore signalStore, String peerId, int type, byte[] body) throws InvalidMessageException,
          InvalidVersionException, LegacyMessageException, org.signal.libsignal.protocol.InvalidKeyException, DuplicateMessageException,
          InvalidKeyIdException, NoSessionException, UntrustedIdentityException {
    SignalProtocolAddress address = new SignalProtocolAddress(peerId, 1);
    SessionCipher cipher = new SessionCipher(signalStore, address);
    byte[] plaintext;
    // PREKEY_TYPE is 3, the value encrypt returns as type for a first message.
    if (type == CiphertextMessage.PREKEY_TYPE) {
      plaintext = cipher.decrypt(new PreKeySignalMessage(body));
    } else {
      plaintext = cipher.decrypt(new SignalMessage(body));
    }
    // Plaintext bytes are read as UTF-8, matching how enc encodes them.
    return new String(Objects.requireNonNull(plaintext), StandardCharsets.UTF_8);
  }

  // ── Persistent API ────────────────────────────────────────────────────────

  /**
   * Loads the identity from storage, or generates one on first run.
   * Must be called before any other persistent method.
   */
  @ReactMethod
  public void init(Promise p) {
    try {
      // Calling init again re-reads storage and replaces the in-memory store.
      loadOrCreateStore();
      WritableMap writableMap = Arguments.createMap();
      writableMap.putInt("registrationId", requireStore().getLocalRegistrationId());
      p.resolve(writableMap);
    } catch (Throwable t) {
      p.reject("INIT_FAILED", t.getMessage(), t);
    }
  }

  /**
   * Generates a new signed prekey, Kyber prekey and N one-time prekeys, persists them,
   * and returns the full public bundle as JSON.
   */
  @ReactMethod
  public void getPublicBundle(int numPreKeys, Promise p) {
    try {
      // Each call adds one signed prekey, one Kyber prekey and numPreKeys one-time prekeys, and
      // saves all of them before it resolves.
      p.resolve(generateBundleJson(numPreKeys));
    } catch (Throwable t) {
      p.reject("BUNDLE_FAILED", t.getMessage(), t);
    }
  }

  /**
   * Processes the fetched bundle to establish (or refresh) an outbound session with
   * peerId, and reports whether a previously known identity key has changed.
   */
  @ReactMethod
  public void processBundle(String peerId, String fetchedJson, Promise p) {
    try {
      InMemorySignalProtocolStore signalStore = requireStore();
      boolean changed = false;
      SignalProtocolAddress addr = new SignalProtocolAddress(peerId, 1);
      JSONObject json = new JSONObject(fetchedJson);
      // Throws JSONException if identityKey is missing, which rejects with PROCESS_FAILED before
      // any state changes.
      IdentityKey identityKey = new IdentityKey(b64d(json.getString("identityKey")));

      IdentityKey identity = signalStore.getIdentity(addr);
      // A peer with no stored identity counts as unchanged; SessionBuilder stores its key during
      // processing.
      if (identity != null && !Objects.equals(identity, identityKey)) {
        changed = true;
      }
      if (changed) {
        // The new key is stored before processing, so the builder finds it as the key on record
        // for this peer.
        signalStore.saveIdentity(addr, identityKey);
      }
      processFetched(signalStore, peerId, json);
      // Runs only after processing succeeds, so a failed bundle writes nothing.
      persistSession(signalStore, addr);
      WritableMap writableMap = Arguments.createMap();
      writableMap.putBoolean("identityChanged", changed);
      p.resolve(writableMap);
    } catch (Throwable t) {
      p.reject("PROCESS_FAILED", t.getMessage(), t);
    }
  }

  @ReactMethod
  public void encrypt(String peerId, String plaintext, Promise p) {
    try {
      InMemorySignalProtocolStore signalStore = requireStore();
      // If encryption throws, the session is not persisted and the promise rejects.
      CiphertextMessage ciphertextMessage = enc(signalStore, peerId, plaintext);
      // Each encrypt advances the sending chain, so the session must be saved every time or a
      // restart would reuse old chain state.
      persistSession(signalStore, new SignalProtocolAddress(peerId, 1));
      WritableMap writableMap = Arguments.createMap();
      writableMap.putInt("type", ciphertextMessage.getType());
      // The type goes with the body, because decrypt needs it to choose the message parser.
      writableMap.putString("body", b64e(ciphertextMessage.serialize()));
      p.resolve(writableMap);
    } catch (Throwable t) {
      p.reject("ENCRYPT_FAILED", t.getMessage(), t);
    }
  }

  @ReactMethod
  public void decrypt(String peerId, int type, String body, Promise p) {
    try {
      InMemorySignalProtocolStore signalStore = requireStore();
      byte[] decoded = b64d(body);
      boolean changed = false;
      SignalProtocolAddress addr = new SignalProtocolAddress(peerId, 1);
      Integer consumedPreKeyId = null;
      IdentityKey identity = null;

      if (type == CiphertextMessage.PREKEY_TYPE) {
        // The message is parsed here only to read the prekey id and sender identity before
        // decrypting; dec parses it again from the same bytes.
        PreKeySignalMessage preKeySignalMessage = new PreKeySignalMessage(decoded);
        if (preKeySignalMessage.getPreKeyId().isPresent()) {
          consumedPreKeyId = preKeySignalMessage.getPreKeyId().get();
        }
        // The previous identity is kept in identity so a failed decryption can put it back.
        identity = signalStore.getIdentity(addr);
        if (identity != null && !Objects.equals(identity, preKeySignalMessage.getIdentityKey())) {
          changed = true;
          // The sender's new key is stored before decrypting, so the cipher finds it as the key on
          // record for this peer.
          signalStore.saveIdentity(addr, preKeySignalMessage.getIdentityKey());
        }
      }
      String decrypted;
      try {
        decrypted = dec(signalStore, peerId, type, decoded);
      } catch (Exception e) {
        // A message that does not decrypt does not replace the identity trusted so far.
        if (changed) signalStore.saveIdentity(addr, identity);
        throw e;
      }
      // Saved after every successful decrypt, because receiving advances the ratchet.
      persistSession(signalStore, addr);
      // A one-time prekey used up by this message is dropped from storage as well.
      if (consumedPreKeyId != null) {
        // Storage is updated only if the store no longer holds the prekey after decryption.
        if (!signalStore.containsPreKey(consumedPreKeyId)) {
          getPersist().removeKey("prekey:" + consumedPreKeyId);
        }
      }
      WritableMap writableMap = Arguments.createMap();
      writableMap.putString("text", decrypted);
      writableMap.putBoolean("identityChanged", changed);
      p.resolve(writableMap);
    } catch (Throwable t) {
      p.reject("DECRYPT_FAILED", t.getMessage(), t);
    }
  }

  @ReactMethod
  public void deleteSession(String peerId, Promise p) {
    try {
      SignalProtocolAddress addr = new SignalProtocolAddress(peerId, 1);
      // Works without init: with no store loaded, only the stored keys are removed.
      InMemorySignalProtocolStore currentStore = store;
      if (currentStore != null) {
        currentStore.deleteSession(addr);
      }
      getPersist().removeKey(addrKey("session:", addr));
      // Only the session leaves the in-memory store, so a peer identity held there stays in memory
      // until the next load, while storage no longer has it.
      getPersist().removeKey(addrKey("peeridentity:", addr));
      p.resolve(Boolean.TRUE);
    } catch (Throwable t) {
      p.reject("DELETE_SESSION_FAILED", t.getMessage(), t);
    }
  }

  @ReactMethod
  public void persistenceTest(Promise p) {
    final String tag = "Libsignal";
    try {
      // An empty prefix matches every key, so this erases all persisted state and the reload below
      // takes the first-run path.
      for (String key : getPersist().listKeysWithPrefix("")) {
        getPersist().removeKey(key);
      }
      loadOrCreateStore();
      String beforeId = b64e(requireStore().getIdentityKeyPair().getPublicKey().serialize());

      // This is the first bundle for a fresh identity, so it creates signed prekey 1, which is
      // checked after the reload.
      generateBundleJson(2);
      InMemorySignalProtocolStore alice = newStore();
      // alice's bundle is built with one-time prekeys 1 and 2, and the loaded store uses it to
      // open an outbound session to "peer".
      processFetched(requireStore(), "peer", fetchedFrom(buildBundle(alice, 2, 1)));
      persistSession(requireStore(), new SignalProtocolAddress("peer", 1));
      // Simulate cold start: drop the in-memory store, reload from disk.
      store = null;
      loadOrCreateStore();
      String afterId = b64e(requireStore().getIdentityKeyPair().getPublicKey().serialize());
      InMemorySignalProtocolStore reloadedStore = requireStore();
      boolean sessionPresent = reloadedStore.containsSession(new SignalProtocolAddress("peer", 1));
      boolean signedPreKeyPresent = reloadedStore.containsSignedPreKey(1);

      boolean identitySame = Objects.equals(beforeId, afterId);
      // ok needs all three checks to pass.
      boolean ok = identitySame && sessionPresent && signedPreKeyPresent;

      Log.i(
          tag,
          "persistenceTest identitySame="
              + identitySame
              + " session="
              + sessionPresent
              + " prekey="
              + signedPreKeyPresent
              + " ok="
              + ok);
      WritableMap writableMap = Arguments.createMap();
      writableMap.putBoolean("identitySame", identitySame);
      writableMap.putBoolean("sessionSurvived", sessionPresent);
      writableMap.putBoolean("prekeySurvived", signedPreKeyPresent);
      writableMap.putBoolean("ok", ok);
      p.resolve(writableMap);
    } catch (Throwable t) {
      Log.e(tag, "persistenceTest FAILED: " + t.getMessage(), t);
      p.reject("PERSISTENCE_FAILED", t.getMessage(), t);
    }
  }

  /**
   * Returns the safety number for the conversation between localId and peerId,
   * computed from both identity keys. Fails if no identity is known for the peer yet.
   */
  @ReactMethod
  public void safetyNumber(String localId, String peerId, Promise p) {
    try {
      InMemorySignalProtocolStore signalStore = requireStore();
      IdentityKey theirIdentity = signalStore.getIdentity(new SignalProtocolAddress(peerId, 1));
      // Rejects and returns early; a peer identity is known only after processBundle or a received
      // prekey message.
      if (theirIdentity == null) {
        p.reject("NO_IDENTITY", "no session with this peer yet");
        return;
      }
      // 5200 is the iteration count the generator hashes with; both sides must use the same count
      // and version to get matching digits.
      NumericFingerprintGenerator fingerprintGenerator = new NumericFingerprintGenerator(5200);
      IdentityKey ourIdentity = signalStore.getIdentityKeyPair().getPublicKey();
      // The local id and key go first and the peer's second; the peer passes them the other way
      // round and gets the same digits.
      String digits =
          fingerprintGenerator.createFor(2, localId.getBytes(StandardCharsets.UTF_8), ourIdentity,
              peerId.getBytes(StandardCharsets.UTF_8), theirIdentity).getDisplayableFingerprint().getDisplayText();
      p.resolve(digits);
    } catch (Throwable t) {
      p.reject("SAFETY_FAILED", t.getMessage(), t);
    }
  }

  /** Wipes all persisted keys and sessions and drops the in-memory store. */
  @ReactMethod
  public void wipe(Promise p) {
    try {
      // Clears every persisted key. Clearing the store and the counter as well means no stale
      // state survives, and requireStore fails until init runs again.
      getPersist().clearAll();
      store = null;
      nextPreKeyId = 1;
      p.resolve(Boolean.TRUE);
    } catch (Throwable t) {
      p.reject("WIPE_FAILED", t.getMessage(), t);
    }
  }

  // ── selfTest ──────────────────────────────────────────────────────────────

  /**
   * Generates a throwaway identity key pair and returns the first hex characters and
   * length of its public key, together with the library version string.
   */
  @ReactMethod
  public void selfTest(Promise p) {
    try {
      byte[] identityPub = IdentityKeyPair.generate().getPublicKey().serialize();
      WritableMap writableMap = Arguments.createMap();
      String identityHex = hex(identityPub);
      writableMap.putString(
          "identityKeyPrefix", identityHex.substring(0, Math.min(16, identityHex.length())));
      writableMap.putInt("identityKeyLen", identityPub.length);
      writableMap.putString("lib", "org.signal:libsignal-android 0.76.1");

      p.resolve(writableMap);
    } catch (Throwable t) {
      p.reject("SELFTEST_FAILED", t.getMessage(), t);
    }
  }

  // ── In-memory integration test (validates E2E encrypt path) ──────────────

  /**
   * Runs an X3DH + Double Ratchet exchange between two stores entirely in memory,
   * followed by a reply. No persistent state is used. The first message is a
   * PreKeySignalMessage (type 3).
   */
  @ReactMethod
  public void integrationTest(Promise p) {
    final String tag = "Libsignal";
    try {
      InMemorySignalProtocolStore alice = newStore();
      InMemorySignalProtocolStore bob = newStore();

      // bob takes alice's fetched bundle under the name "A". Only one-time prekey 1 is in the
      // fetched form, so prekeys 2 and 3 stay unused.
      processFetched(bob, "A", fetchedFrom(buildBundle(alice, 3, 1)));

      CiphertextMessage m1 = enc(bob, "A", "still good for tomorrow 7pm?");
      // The first message is a PreKeySignalMessage, so alice sets up her session with "B" here and
      // uses up prekey 1.
      String aliceToBob = dec(alice, "B", m1.getType(), m1.serialize());

      CiphertextMessage m2 = enc(alice, "B", "echo: " + aliceToBob);
      // bob already has a session, so this reply is a plain SignalMessage and takes the non-prekey
      // branch in dec.
      String bobToAlice = dec(bob, "A", m2.getType(), m2.serialize());

      Log.i(tag, "integrationTest A->B='" + aliceToBob + "' B->A='" + bobToAlice + "' type=" + m1.getType());
      WritableMap writableMap = Arguments.createMap();
      writableMap.putString("aliceToBob", aliceToBob);
      writableMap.putString("bobToAlice", bobToAlice);
      writableMap.putInt("firstType", m1.getType());
      // ok is true only if both messages come back exactly as sent, the second with the "echo: "
      // prefix.
      boolean ok =
          Objects.equals(aliceToBob, "still good for tomorrow 7pm?")
              && Objects.equals(bobToAlice, "echo: " + aliceToBob);
      writableMap.putBoolean("ok", ok);
      p.resolve(writableMap);
    } catch (Throwable t) {
      Log.e(tag, "integrationTest FAILED: " + t.getMessage(), t);
      p.reject("INTEGRATION_FAILED", t.getMessage(), t);
    }
  }
}
