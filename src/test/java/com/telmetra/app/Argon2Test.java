package com.telmetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class Argon2Test extends AppHarness {
  private static Answer derive(String salt) {
    Answer answer = new Answer();
    ((Argon2Module) module("Argon2")).deriveKey("pw", salt, 2, 8192, 1, 32, answer);
    return answer.await();
  }

  @Test
  public void derivesTheArgon2idKeyAsHex() {
    // echo -n pw | argon2 saltsalt -id -t 2 -k 8192 -p 1 -l 32 -r
    String expected = "d4ebebe500973fbd519b32495b3f9d69a221897eaafa4edd96e5287d64036e7e";
    assertEquals(expected, derive("73616c7473616c74").value());
    assertEquals(expected, derive("73616C7473616C74").value());
    assertNotEquals(expected, derive("73616c7473616c75").value());
  }

  @Test
  public void badSaltsReject() {
    assertEquals("argon2_failed", derive("7361c").code());
    assertEquals("argon2_failed", derive("zz616c7473616c74").code());
    Answer shortSalt = derive("73616c74");
    assertEquals("argon2_failed", shortSalt.code());
    assertEquals("Salt is too short (-6)", shortSalt.cause.getMessage());
  }
}
