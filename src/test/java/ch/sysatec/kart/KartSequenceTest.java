/*
 * Checks how KartSequence.Builder turns instructions into words for the kart's VM and how
 * sequences pass through app files and Bundles. Each builder call adds one word, in call order,
 * and save and load go through the context's file storage while saveToBundle uses a string array.
 * Invalid builder arguments throw, unreadable bundle entries are dropped, and a file with an
 * unknown opcode fails the whole load.
 */
package ch.sysatec.kart;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KartSequenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void builtSequenceEncodesAndIsKeptInFilesAndBundles() throws Exception {
        // Nine builder calls give nine words, in the order of the calls.
        KartSequence sequence = KartSequence.Builder().nop().drive(-20).steer(5000).outputs(0x1F).ledOn(3)
                .ledOff(0).travel(100).during(25).jump(2).build();
        int[] words = {0x0000, 0x1FF1, 0x2FFF, 0x300F, 0x4003, 0x5000, 0x8064, 0x9002, 0xE002};
        assertArrayEquals(words, sequence.getKartVMInstructions());

        sequence.save("tour", context);
        assertArrayEquals(new String[] {"tour"}, KartSequence.availableSequences(context));
        assertArrayEquals(words, KartSequence.load("tour", context).getKartVMInstructions());

        Bundle bundle = new Bundle();
        sequence.saveToBundle(bundle);
        // Bundle entries are OPCODE:operand strings under the key sequence; entry 1 shows that
        // drive(-20) is stored as -15.
        assertEquals("SET_SPEED:-15", bundle.getStringArray("sequence")[1]);
        assertArrayEquals(words, KartSequence.loadFromBundle(bundle).getKartVMInstructions());
    }

    @Test
    public void invalidInstructionsAreRejected() {
        KartSequence.Builder builder = KartSequence.Builder().nop();
        assertThrows(IndexOutOfBoundsException.class, () -> builder.ledOn(4));
        assertThrows(IndexOutOfBoundsException.class, () -> builder.ledOff(-1));
        // jump(1) is rejected while the builder holds only the nop at index 0, although jump(2)
        // was accepted in the sequence above.
        assertThrows(IndexOutOfBoundsException.class, () -> builder.jump(1));

        // fromString returns null for an unknown opcode, a missing operand or an operand that is
        // not a number.
        assertNull(KartSequence.Instruction.fromString("FLY:1"));
        assertNull(KartSequence.Instruction.fromString("SET_SPEED"));
        assertNull(KartSequence.Instruction.fromString("SET_SPEED:fast"));
        Bundle bundle = new Bundle();
        bundle.putStringArray("sequence", new String[] {"NOP:0", "FLY:1", "SET_ANGLE:5000", "END:0"});
        // Loading keeps only the NOP and END entries; FLY and the SET_ANGLE entry are dropped
        // rather than failing the load.
        assertArrayEquals(new int[] {0x0000, 0xF000}, KartSequence.loadFromBundle(bundle).getKartVMInstructions());
    }

    @Test
    public void unknownOpcodeInAFileFailsTheLoad() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.kartseq", Context.MODE_PRIVATE)) {
            out.write("<KartSequence><Instruction opcode=\"FLY\" operand=\"1\"/></KartSequence>".getBytes());
        }
        boolean[] closed = {false};
        // Wraps the context so the test can see whether load closes the file stream when parsing
        // fails.
        Context closeTracking = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        // load("bad") reads the bad.kartseq written above and throws IOException for the FLY
        // opcode, and the stream is closed all the same.
        assertThrows(IOException.class, () -> KartSequence.load("bad", closeTracking));
        assertTrue(closed[0]);
    }
}
