/*
 * Holds an ordered list of kart VM instructions, each an opcode plus an operand, and carries it
 * between a fluent Builder, an XML file in app-private storage, a Bundle string array and packed
 * int words. The Builder clamps or checks its arguments before appending. addInstruction silently
 * drops null or invalid entries, so every instruction in the list has passed isValid. save and
 * load use one Instruction tag per entry, while saveToBundle and loadFromBundle use the
 * "OPCODE:operand" text form. getKartVMInstructions packs each entry with the opcode in bits 12-15
 * and the operand in bits 0-11.
 */
package ch.sysatec.kart;

import android.content.Context;
import android.os.Bundle;

import ch.sysatec.kart.utils.Limits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KartSequence
{
   /**
    * Appends to one private KartSequence; build hands that object over and starts a fresh one, so
    * later calls never change a sequence already returned.
    */
   public static class Builder
   {
      public Builder nop()
      {
         sequenceToConstruct.addInstruction(Instruction.OpCode.NOP, (short)0);
         return this;
      }

      /**
       * Drive the Kart at the given <tt>speed</tt>.
       *
       * @param speed Motor speed ranging from -15 (full reverse) to 15 (full forward).
       * @return Builder object, for call chaining.
       */
      public Builder drive(int speed)
      {
         // Out-of-range speeds are clamped rather than rejected; negative values stay negative and
         // are masked to 12 bits only when packed.
         speed = Limits.limit(speed, Kart.MINIMAL_SPEED, Kart.MAXIMAL_SPEED).intValue();

         sequenceToConstruct.addInstruction(Instruction.OpCode.SET_SPEED, (short)speed);
         return this;
      }

      public Builder steer(int position)
      {
         // 4095 is the largest 12-bit operand, the upper limit isValid accepts; e.g. steer(5000)
         // stores 4095 and steer(-3) stores 0.
         position = Limits.limit(position, 0, 4095).intValue();

         sequenceToConstruct.addInstruction(Instruction.OpCode.SET_ANGLE, (short)position);
         return this;
      }

      public Builder outputs(int values)
      {
         // Only the low four bits survive, so e.g. 0x1B becomes 0x0B.
         values = values & 0x0F;
         sequenceToConstruct.addInstruction(Instruction.OpCode.DRIVE_LEDS, (short) values);
         return this;
      }

      public Builder ledOn(int index)
      {
         // Unlike the clamping methods, an index outside 0-3 throws instead of being limited.
         if (index >= 0 && index < 4)
         {
            sequenceToConstruct.addInstruction(Instruction.OpCode.SET_LED, (short)index);
            return this;
         }

         throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");
      }

      public Builder ledOff(int index)
      {
         if (index >= 0 && index < 4)
         {
            sequenceToConstruct.addInstruction(Instruction.OpCode.CLEAR_LED, (short)index);
            return this;
         }

         throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");
      }

      /**
       * Wait until the kart has travelled the specified <tt>pulseCount</tt> of wheel pulses.
       *
       * @param pulseCount Distance the kart shall travel, measured in wheel pulses.
       * @return Builder object, for call chaining.
       */
      public Builder travel(int pulseCount)
      {
         // Clamped to 0-4095 so the count fits the 12-bit operand.
         pulseCount = Limits.limit(pulseCount, 0, 4095).intValue();

         sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_DISTANCE, (short)pulseCount);
         return this;
      }

      /**
       * Wait for the specified number of milliseconds, executing the last motor orders.
       *
       * @param milliseconds Duration to wait with running motors, in milliseconds. Must be in
       * a range from 0 to 40950 (which is 10 times 0xFFF), a smaller granularity than 10
       * milliseconds is not supported.
       * @return Builder object, for call chaining.
       */
      public Builder during(int milliseconds)
      {
         milliseconds = Limits.limit(milliseconds, 0, 40950).intValue();

         // Stored in 10 ms steps with integer division, so 1234 ms becomes operand 123 (1230 ms),
         // and the 40950 cap keeps the result at 4095.
         sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_FOR, (short)(milliseconds / 10));
         return this;
      }

      public Builder jump(int sequenceIndex)
      {
         // The target must be an index that already exists and the jump itself lands at index
         // size(), so only earlier instructions can be targeted; on an empty sequence this always
         // throws.
         if (sequenceIndex >= 0 && sequenceIndex < sequenceToConstruct.size())
         {
            sequenceToConstruct.addInstruction(Instruction.OpCode.GOTO_IF_REG_NZ, (short)sequenceIndex);
            return this;
         }

         throw new IndexOutOfBoundsException("Jump destination is outside sequence!");
      }

      public KartSequence build()
      {
         // Hands over the built object and replaces it, so the Builder can go on to build an
         // independent sequence.
         KartSequence sequence = sequenceToConstruct;
         sequenceToConstruct = new KartSequence();
         return sequence;
      }

      public int sequenceSize()
      {
         return sequenceToConstruct.size();
      }

      private Builder()
      {
         sequenceToConstruct = new KartSequence();
      }

      private KartSequence sequenceToConstruct;
   }

   /**
    * The Builder constructor is private, so this static method is the only way to obtain one.
    */
   public static Builder Builder()
   {
      return new Builder();
   }

   public static class Instruction
   {
      /** VM instruction opcodes, stored in the upper 4 bits of a kartVM instruction. */
      public enum OpCode
      {
         /** No Operation. */
         NOP((byte)0x00),

         /** Set motor speed. */
         SET_SPEED((byte)0x01),

         /** Set the steering position. */
         SET_ANGLE((byte)0x02),

         /** Drive the outputs defined by the 4 least significant bits of the operand. */
         DRIVE_LEDS((byte)0x03),

         /** SET (turn on) the LED defined by the operand (0 = LED 0, 3 = LED 3). */
         SET_LED((byte)0x04),

         /** CLEAR (turn off) the LED defined by the operand (0 = LED 0, 3 = LED 3). */
         CLEAR_LED((byte)0x05),

         /** Run for a number of wheel pulses. */
         RUN_DISTANCE((byte)0x08),

         /** Run for n steps of 10 milliseconds. */
         RUN_FOR((byte)0x09),

         /** Modify a VM register. */
         MODIFY_REGISTER((byte)0x0D),

         /** Continue execution at the operand index if register != 0. */
         GOTO_IF_REG_NZ((byte)0x0E),

         /** Stop control VM execution. */
         END((byte)0x0F);

         OpCode(byte opCode)
         {
            this.opCode = opCode;
         }

         public byte toByte()
         {
            return opCode;
         }

         private final byte opCode;
      }

      /**
       * No validation happens here; range checks are applied by isValid when the instruction is
       * added to a sequence.
       */
      public Instruction(OpCode opCode, short operand)
      {

         this.opCode = opCode;
         this.operand = operand;
      }

      /** Checks whether this instruction is valid.
       * @return <tt>true</tt>, if this instruction is valid; <tt>false</tt> otherwise.
       */
      boolean isValid()
      {
         // Accepts operands from -15 to 4095, the lower end admitting negative speeds and the
         // upper end fitting the 12 bits used in packing.
         return opCode != null && operand >= -0x0F && operand < 0x1000;
      }

      public OpCode getOpCode()
      {
         return opCode;
      }

      public short getOperand()
      {
         return operand;
      }

      /**
       * Does not re-run isValid, so a value set here is only limited later by the 12-bit mask in
       * getKartVMInstruction.
       */
      public void setOperand(short operand)
      {
         this.operand = operand;
      }

      int getKartVMInstruction()
      {
         int instruction = opCode.toByte() << 12;
         // Negative operands become two's-complement 12-bit values; e.g. SET_SPEED -15 packs to
         // 0x1000 | (-15 & 0xFFF) = 0x1000 | 0xFF1 = 0x1FF1.
         instruction |= operand & 0x0FFF;
         return instruction;
      }

      public String toXmlTag()
      {
         // Produces the attribute names and enum names that load reads back through OpCode.valueOf
         // and Short.parseShort.
         return String.format("<Instruction opcode=\"%s\" operand=\"%s\"/>", opCode.toString(), operand);
      }

      @Override public String toString()
      {
         // A fixed locale keeps the number in plain digits so fromString can parse it back with
         // Short.parseShort.
         return String.format(Locale.ENGLISH, "%s:%d", opCode.toString(), operand);
      }

      /**
       * Parses the text made by toString; returns null for null input, a token count other than
       * two or three, an unknown opcode or an unparsable operand, since NumberFormatException is
       * an IllegalArgumentException.
       */
      public static Instruction fromString(String string)
      {
         if (string != null)
         {
            String[] tokens =  string.split(":");
            if (tokens.length == 2)
            {
               try
               {
                  OpCode opcode = OpCode.valueOf(tokens[0]);
                  short operand = Short.parseShort(tokens[1]);
                  return new Instruction(opcode, operand);
               }
               catch (IllegalArgumentException e)
               {
                  return null;
               }
            }

            // Every path through this branch returns null, so three-token text never yields an
            // instruction.
            if (tokens.length == 3)
            {
               try
               {
                  OpCode opcode = OpCode.valueOf(tokens[0]);
                  // TODO: Check for valid 3 byte command
                  if (opcode == OpCode.MODIFY_REGISTER)
                  {
                     return null;
                  }
               }
               catch (IllegalArgumentException e)
               {
                  return null;
               }
            }
         }

         return null;
      }

      private final OpCode opCode;
      private short operand;
   }

   public int size()
   {
      return instructions.size();
   }

   public Instruction getInstruction(int index)
   {
      // Out-of-range indexes give null rather than an exception.
      if (index >= 0 && index < instructions.size())
      {
         return instructions.get(index);
      }
      return null;
   }

   public void addInstruction(Instruction.OpCode opcode, short operand)
   {
      addInstruction(new Instruction(opcode, operand));
   }

   public void addInstruction(Instruction instruction)
   {
      // Invalid or null instructions are dropped without notice, which keeps every stored entry
      // within isValid's range.
      if (instruction != null && instruction.isValid())
      {
         instructions.add(instruction);
      }
   }

   public void insertInstruction(int index, Instruction.OpCode opcode, short operand)
   {
      insertInstruction(index, new Instruction(opcode, operand));
   }

   public void insertInstruction(int index, Instruction instruction)
   {
      if (instruction != null && instruction.isValid())
      {
         // The index is not checked here; List.add throws IndexOutOfBoundsException if it is below
         // 0 or above size().
         instructions.add(index, instruction);
      }
   }

   public void removeInstruction(int index)
   {
      if (index >= 0 && index < instructions.size())
      {
         instructions.remove(index);
      }
   }

   public void save(String filename, Context context) throws IOException
   {
      // The suffix is added here and by load, so callers pass a bare name; MODE_PRIVATE replaces
      // any existing file with that name.
      FileOutputStream output = context.openFileOutput(filename + ".kartseq" , Context.MODE_PRIVATE);
      try
      {
         output.write("<KartSequence>\n".getBytes());
         for(Instruction i : instructions)
         {
            output.write(("    " + i.toXmlTag() + "\n").getBytes());
         }
         output.write("</KartSequence>\n".getBytes());
      }
      finally
      {
         // Closes the stream even when a write throws.
         output.close();
      }
   }

   public static KartSequence load(String filename, Context context) throws IOException, XmlPullParserException
   {
      KartSequence sequence = new KartSequence();

      FileInputStream input = context.openFileInput(filename + ".kartseq");
      try
      {
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         XmlPullParser parser = factory.newPullParser();
         // A null encoding lets the parser take the encoding from the document itself.
         parser.setInput(input, null);

         int eventType = parser.getEventType();
         while (eventType != XmlPullParser.END_DOCUMENT)
         {
            if(eventType == XmlPullParser.START_TAG)
            {
               // Elements with any other name, including the KartSequence root, are passed over.
               if("Instruction".equals(parser.getName()))
               {
                  Instruction.OpCode opcode = null;
                  Short operand = null;
                  for (int loop = 0; loop < parser.getAttributeCount(); loop++)
                  {
                     if ("opcode".equals(parser.getAttributeName(loop)))
                     {
                        try
                        {
                           // An unknown opcode name turns into an IOException, aborting the whole
                           // load.
                           opcode = Instruction.OpCode.valueOf(parser.getAttributeValue(loop));
                        }
                        catch (IllegalArgumentException e)
                        {
                           e.printStackTrace();
                           throw new IOException("Invalid opcode: " + parser.getAttributeValue(loop));
                        }
                     }
                     else if ("operand".equals(parser.getAttributeName(loop)))
                     {
                        // A non-numeric or out-of-range operand throws NumberFormatException,
                        // which is not caught here and leaves the method.
                        operand = Short.parseShort(parser.getAttributeValue(loop));
                     }

                     // Attribute order does not matter; the instruction is added once both values
                     // are known, and addInstruction still drops operands outside isValid's range.
                     if (opcode != null && operand != null)
                     {
                        sequence.addInstruction(opcode,operand);
                     }
                  }
               }
            }
            // Advancing at the end of the loop also moves past the start event of the root and of
            // every other element.
            eventType = parser.next();
         }
      }
      finally
      {
         input.close();
      }

      return sequence;
   }

   /**
    * Returns the bare names of .kartseq files in the app files directory, in the form that load
    * and save accept.
    */
   public static String[] availableSequences(Context context)
   {
      String[] sequences =
            context.getFilesDir().list(new FilenameFilter()
            {
               @Override
               public boolean accept(File file, String filename)
               {
                  return filename.endsWith(".kartseq");
               }
            });

      for(int loop = 0; loop < sequences.length; loop++)
      {
         // Strips the suffix so the name can be passed straight back to load.
         sequences[loop] = sequences[loop].replace(".kartseq", "");
      }

      return sequences;
   }

   public void saveToBundle(Bundle bundle)
   {
      String[] sequenceStrings = new String[this.instructions.size()];
      for (int loop = 0; loop < this.instructions.size(); loop++)
      {
         sequenceStrings[loop] = instructions.get(loop).toString();
      }
      // Stores the "OPCODE:operand" text of each instruction under the key "sequence", the key
      // loadFromBundle reads.
      bundle.putStringArray("sequence", sequenceStrings);
   }

   /**
    * A null bundle or a missing key gives an empty sequence; entries that fail to parse or
    * validate are skipped, so the result can be shorter than what was saved.
    */
   public static KartSequence loadFromBundle(Bundle savedInstanceState)
   {
      KartSequence sequence = new KartSequence();
      KartSequence.Instruction instruction;
      if (savedInstanceState != null)
      {
         String [] sequenceStrings = savedInstanceState.getStringArray("sequence");
         if (sequenceStrings != null)
         {
            for (String sequenceString : sequenceStrings)
            {
               instruction = KartSequence.Instruction.fromString(sequenceString);
               if (instruction != null && instruction.isValid())
               {
                  sequence.addInstruction(instruction);
               }
            }
         }
      }

      return sequence;
   }

   int[] getKartVMInstructions()
   {
      // One packed word per instruction in list order, built with the opcode and operand layout
      // from getKartVMInstruction.
      int[] instructions = new int[this.instructions.size()];
      for (int loop = 0; loop < instructions.length; loop++)
      {
         instructions[loop] = this.instructions.get(loop).getKartVMInstruction();
      }
      return instructions;
   }

   /**
    * List order is execution order, and jump operands are indexes into it, so inserting or
    * removing shifts what existing jumps point at.
    */
   private final List<Instruction> instructions;

   public KartSequence()
   {
      instructions = new LinkedList<>();
   }
}
