/*
 * Tests the Libsignal native module, with libsignal's own InMemorySignalProtocolStore playing the
 * remote peer. fetchedBundle builds a peer's bundle as JSON for processBundle. firstMessage builds
 * the peer's first PreKey message on the bundle this device published. The tests read each result
 * from the module's answer. They also open the module's "libsignal_store" preferences directly to
 * check which entries it wrote or removed. Most tests call init first, and one checks that a call
 * made without init is refused.
 */
package com.telmetra.app;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.signal.libsignal.protocol.util.KeyHelper;

import start.AppStart;

public class LibsignalTest extends AppHarness {
  /**
   * Set afresh for each test in libsignalRuns, so no test sees another's module instance.
   */
  private LibsignalModule signal;

  @Before
  public void libsignalRuns() {
    // An assumption that fails marks every test skipped rather than failed, so the suite still
    // passes on aarch64 hosts.
    assumeFalse("libsignal-client ships its Linux native library for x86_64 only",
        System.getProperty("os.arch").equals("aarch64"));
    signal = module("Libsignal");
  }

  private SharedPreferences stored() {
    // The module's own preferences file, read here to check which keys it persisted and that wipe
    // empties it.
    return app.getSharedPreferences("libsignal_store", Context.MODE_PRIVATE);
  }

  private static InMemorySignalProtocolStore newStore() {
    // Each call gives a peer with a new identity key, so two calls stand for two different
    // identities.
    return new InMemorySignalProtocolStore(IdentityKeyPair.generate(), KeyHelper.generateRegistrationId(false));
  }

  private static String b64(byte[] bytes) {
    // NO_WRAP keeps each value on one line, and bytes decodes with the same flag.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  private static byte[] bytes(JSONObject json, String key) throws Exception {
    return Base64.decode(json.getString(key), Base64.NO_WRAP);
  }

  /** The bundle a peer's server would hand out for this store, in the form processBundle takes. */
  private static String fetchedBundle(InMemorySignalProtocolStore peer) throws Exception {
    IdentityKeyPair identity = peer.getIdentityKeyPair();
    ECKeyPair signed = ECKeyPair.generate();
    // Both prekey signatures are made over the serialized public key with the peer's identity
    // private key, which is what a session builder checks against identityKey.
    byte[] signedSignature = identity.getPrivateKey().calculateSignature(signed.getPublicKey().serialize());
    // Records go into the peer's store under the same ids the JSON announces (1, 1 and 7).
    peer.storeSignedPreKey(1, new SignedPreKeyRecord(1, 0, signed, signedSignature));
    KEMKeyPair kyber = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
    byte[] kyberSignature = identity.getPrivateKey().calculateSignature(kyber.getPublicKey().serialize());
    peer.storeKyberPreKey(1, new KyberPreKeyRecord(1, 0, kyber, kyberSignature));
    ECKeyPair oneTime = ECKeyPair.generate();
    peer.storePreKey(7, new PreKeyRecord(7, oneTime));
    // The field names here must match the ones processBundle reads; a renamed field would make
    // every test that uses this helper fail.
    return new JSONObject().put("registrationId", peer.getLocalRegistrationId()).put("deviceId", 1)
        .put("identityKey", b64(identity.getPublicKey().serialize()))
        .put("signedPreKeyId", 1).put("signedPreKey", b64(signed.getPublicKey().serialize()))
        .put("signedPreKeySignature", b64(signedSignature))
        .put("kyberPreKeyId", 1).put("kyberPreKey", b64(kyber.getPublicKey().serialize()))
        .put("kyberPreKeySignature", b64(kyberSignature))
        .put("preKeyId", 7).put("preKey", b64(oneTime.getPublicKey().serialize())).toString();
  }

  /** A peer's first message to this device, built on this device's bundle and the given one-time prekey. */
  private static CiphertextMessage firstMessage(InMemorySignalProtocolStore peer, JSONObject mine, int preKeyId, byte[] preKey)
      throws Exception {
    // The peer's name for this device; the reply test reuses the same address to find the session
    // in the peer's store.
    SignalProtocolAddress me = new SignalProtocolAddress("me", 1);
    // Registration id, prekey ids and keys all come from this device's published bundle, with
    // device id 1 fixed; process checks both signatures before it stores the session in the peer's
    // store.
    new SessionBuilder(peer, me).process(new PreKeyBundle(mine.getInt("registrationId"), 1,
        preKeyId, new ECPublicKey(preKey), mine.getInt("signedPreKeyId"), new ECPublicKey(bytes(mine, "signedPreKey")),
        bytes(mine, "signedPreKeySignature"), new IdentityKey(bytes(mine, "identityKey")),
        mine.getInt("kyberPreKeyId"), new KEMPublicKey(bytes(mine, "kyberPreKey")), bytes(mine, "kyberPreKeySignature")));
    // The first encrypt after process gives a PreKey message, type 3, because this device has no
    // session yet.
    return new SessionCipher(peer, me).encrypt("hello".getBytes(UTF_8));
  }

  private boolean identityChanged(String peerId, String bundle) {
    // The answer's value is a map, and its "identityChanged" entry is unboxed here, so a missing
    // entry would throw.
    Map<String, Object> result = call(a -> signal.processBundle(peerId, bundle, a)).value();
    return (Boolean) result.get("identityChanged");
  }

  @Test
  public void selfTestReportsAFreshIdentityKey() {
    Map<String, Object> result = call(signal::selfTest).value();
    // A serialized public key here is 33 bytes: a type byte 0x05 and then 32 key bytes. The prefix
    // is "05" followed by 14 hex digits, which is the first 8 bytes in hex.
    assertEquals(33, result.get("identityKeyLen"));
    assertTrue(((String) result.get("identityKeyPrefix")).matches("05[0-9a-f]{14}"));
  }

  @Test
  public void integrationTestExchangesAPreKeyMessageAndAReply() {
    Map<String, Object> result = call(signal::integrationTest).value();
    // 3 is CiphertextMessage.PREKEY_TYPE: the first message of a new session.
    assertEquals(3, result.get("firstType"));
    assertEquals(true, result.get("ok"));
  }

  @Test
  public void callsBeforeInitAreRejected() {
    // init was never called, so encrypt answers ENCRYPT_FAILED and a message that says so.
    Answer answer = call(a -> signal.encrypt("peer", "hi", a));
    assertEquals("ENCRYPT_FAILED", answer.code());
    assertTrue(answer.message.contains("not initialised"));
  }

  @Test
  public void initKeepsTheIdentityAcrossARestartAndStoresItEncrypted() throws Exception {
    int registrationId = (Integer) call(signal::init).<Map<String, Object>>value().get("registrationId");
    String identity = new JSONObject((String) call(a -> signal.getPublicBundle(1, a)).value()).getString("identityKey");
    // A second module instance on the same context has to read the stored state, not generate new
    // keys. The same registration id and identity key show that.
    LibsignalModule restarted = new LibsignalModule(AppStart.reactContext());
    assertEquals(registrationId, call(restarted::init).<Map<String, Object>>value().get("registrationId"));
    assertEquals(identity,
        new JSONObject((String) call(a -> restarted.getPublicBundle(1, a)).value()).getString("identityKey"));
    // plain maps each stored byte to one char, so contains finds a raw byte run anywhere. Neither
    // the id digits nor the raw identity bytes may appear in the stored values.
    assertFalse(plain("regId").contains(String.valueOf(registrationId)));
    assertFalse(plain("identity").contains(new String(Base64.decode(identity, Base64.NO_WRAP), ISO_8859_1)));
  }

  private String plain(String key) {
    return new String(Base64.decode(stored().getString(key, ""), Base64.NO_WRAP), ISO_8859_1);
  }

  @Test
  public void publicBundleHasSignedKyberAndOneTimePreKeysAllStored() throws Exception {
    call(signal::init).value();
    JSONObject bundle = new JSONObject((String) call(a -> signal.getPublicBundle(3, a)).value());
    // Asking for 3 one-time prekeys gives 3 entries, and stored keeps them as prekey:1 to
    // prekey:3.
    assertEquals(3, bundle.getJSONArray("preKeys").length());
    IdentityKey identity = new IdentityKey(bytes(bundle, "identityKey"));
    assertTrue(identity.getPublicKey().verifySignature(bytes(bundle, "signedPreKey"), bytes(bundle, "signedPreKeySignature")));
    assertTrue(identity.getPublicKey().verifySignature(bytes(bundle, "kyberPreKey"), bytes(bundle, "kyberPreKeySignature")));
    for (String key : new String[] {"signedprekey:1", "kyberprekey:1", "prekey:1", "prekey:2", "prekey:3"}) {
      assertTrue(key, stored().contains(key));
    }
  }

  @Test
  public void processBundleReportsAChangedPeerIdentity() throws Exception {
    call(signal::init).value();
    InMemorySignalProtocolStore bob = newStore();
    // The first bundle from bob is not a change, and neither is a second bundle with the same
    // identity. A bundle from a new store has another identity, so it is reported as changed.
    assertFalse(identityChanged("bob", fetchedBundle(bob)));
    assertFalse(identityChanged("bob", fetchedBundle(bob)));
    assertTrue(identityChanged("bob", fetchedBundle(newStore())));
    assertTrue(stored().contains("session:bob:1"));
  }

  @Test
  public void decryptsAPeersFirstMessageAfterARefillAndEncryptsTheReply() throws Exception {
    call(signal::init).value();
    JSONObject mine = new JSONObject((String) call(a -> signal.getPublicBundle(1, a)).value());
    JSONObject preKey = mine.getJSONArray("preKeys").getJSONObject(0);
    InMemorySignalProtocolStore peer = newStore();
    SignalProtocolAddress me = new SignalProtocolAddress("me", 1);
    // The peer starts its session on the first one-time prekey from this device's bundle.
    CiphertextMessage first = firstMessage(peer, mine, preKey.getInt("id"), bytes(preKey, "key"));
    assertEquals(3, first.getType());
    // Another bundle is fetched between send and receipt, so the prekey the message uses has to
    // outlive a refill.
    call(a -> signal.getPublicBundle(1, a)).value();
    Map<String, Object> read = call(a -> signal.decrypt("peer", 3, b64(first.serialize()), a)).value();
    assertEquals("hello", read.get("text"));
    // Once it has been used to decrypt, the one-time prekey is gone from storage.
    assertFalse(stored().contains("prekey:" + preKey.getInt("id")));
    Map<String, Object> reply = call(a -> signal.encrypt("peer", "hi", a)).value();
    // 2 is CiphertextMessage.WHISPER_TYPE: the session now exists, so the reply is a plain
    // SignalMessage.
    assertEquals(2, reply.get("type"));
    byte[] body = Base64.decode((String) reply.get("body"), Base64.NO_WRAP);
    // The peer opens the reply with the session it built in firstMessage. This shows both sides
    // hold matching state.
    assertEquals("hi", new String(new SessionCipher(peer, me).decrypt(new SignalMessage(body)), UTF_8));
  }

  @Test
  public void aFirstMessageThatFailsToDecryptKeepsTheTrustedIdentity() throws Exception {
    call(signal::init).value();
    InMemorySignalProtocolStore bob = newStore();
    identityChanged("bob", fetchedBundle(bob));
    JSONObject mine = new JSONObject((String) call(a -> signal.getPublicBundle(1, a)).value());
    // Another identity, on a one-time prekey this device never handed out.
    CiphertextMessage first = firstMessage(newStore(), mine, 99, ECKeyPair.generate().getPublicKey().serialize());
    // The message carries another identity and an unknown prekey id 99, so decryption fails.
    assertEquals("DECRYPT_FAILED", call(a -> signal.decrypt("bob", 3, b64(first.serialize()), a)).code());
    // bob's identity from before the failed message is still the trusted one, so bob's original
    // bundle does not count as a change.
    assertFalse(identityChanged("bob", fetchedBundle(bob)));
  }

  @Test
  public void safetyNumberNeedsAKnownPeer() throws Exception {
    call(signal::init).value();
    // A safety number needs a stored identity for the peer, so it fails until processBundle has
    // seen bob.
    assertEquals("NO_IDENTITY", call(a -> signal.safetyNumber("me", "bob", a)).code());
    identityChanged("bob", fetchedBundle(newStore()));
    // Once bob's identity is known, the safety number is a string of 60 digits.
    assertTrue(((String) call(a -> signal.safetyNumber("me", "bob", a)).value()).matches("\\d{60}"));
  }

  @Test
  public void deleteSessionForgetsThePeer() throws Exception {
    call(signal::init).value();
    identityChanged("bob", fetchedBundle(newStore()));
    call(a -> signal.deleteSession("bob", a)).value();
    // deleteSession removes both the session and the stored peer identity, so encrypting to bob
    // afterwards fails.
    assertFalse(stored().contains("session:bob:1"));
    assertFalse(stored().contains("peeridentity:bob:1"));
    assertEquals("ENCRYPT_FAILED", call(a -> signal.encrypt("bob", "hi", a)).code());
  }

  @Test
  public void wipeLeavesNothingStored() {
    call(signal::init).value();
    call(signal::wipe).value();
    // After wipe, getPublicBundle fails too, since no identity is left to sign with.
    assertTrue(stored().getAll().isEmpty());
    assertEquals("BUNDLE_FAILED", call(a -> signal.getPublicBundle(1, a)).code());
  }

  @Test
  public void persistenceTestPasses() {
    assertEquals(true, call(signal::persistenceTest).<Map<String, Object>>value().get("ok"));
  }
}
