package ex;

/**
 * Class for representing a slot location and the instrument model.
 */
public class Slot
{
   /** The maximum slot value **/
   public static final int MAX = 256;

   /** The possible slot types **/
   public static enum Type
   {
      Unknown, 
      DMM, 
      Switch,
      Comparator,
      DIO,
      LxiSync,
      Fgen,
      VarRes,
      Multifunction,
      RTDSimulator,
      Breadboard,
      Carrier
   }

   private int index;
   private Type type;
   private String model;

   /**
    * Normal object class constructor.
    *
    * @param index  the slot index.
    * @param type   the class type of the instrument.
    * @param model  the instrument model number.

    * @see ex.Slot.Type Slot.Type
    */
   Slot(final int index, final Type type, final String model)
   {
      this.index = 0;
      this.type = null;
      this.model = null;

      this.index = index;
      this.type = type;
      this.model = model;
   }
   
   /**
    * Only a Switch becomes a Carrier; other types are left as they are. Because equals compares
    * type, this changes which slots compare equal.
    */
   public void setCarrierType()
   {
      if (type == Type.Switch)
         type = Type.Carrier;
   }

   /**
    * Gets the slot index.
    *
    * @return the slot index.
    */
   public int getIndex()
   {
      return index;
   }

   /**
    * Gets the slot type.
    *
    * @return the slot type.
    */
   public Type getType()
   {
      return type;
   }

   /**
    * Gets the instrument model.
    *
    * @return the instrument model.
    */
   public String getModel()
   {
      return model;
   }

   /**
    * Builds string representation of the slot information.
    */
   @Override
   public String toString()
   {
      // Index 3, type DMM and model "M1" give "Slot 3 DMM: M1"; a null type, or a null or empty
      // model, drops its part.
      String string = new String("Slot ").concat(Integer.toString(index));

      if (type != null)
         string = string.concat(" ").concat(type.toString());

      if (model != null && !model.isEmpty())
         string = string.concat(": ").concat(model);

      return string;
   }

   /**
    * Compares this slot object against the specified slot object.
    * The result is true if and only if the argument is not null, and if the class types and indexes are the same.
    *
    * @param object  the object to compare this slot object against.
    * @return true if and only if the objects are the same; false otherwise.
    */
   @Override
   public boolean equals(final Object object)
   {
      // The model is ignored: two slots are equal when index and type match. A null argument fails
      // the instanceof test and gives false.
      if (object instanceof Slot)
      {
         Slot slot = (Slot)object;

         if (slot.index == this.index && slot.type == this.type)
            return true;
         else
            return false;
      }
      else
         return false;
   }

   /**
    * Builds a hash code from the index and type, consistent with equals.
    *
    * @return the hash code of this slot.
    */
   @Override
   public int hashCode()
   {
      return 31 * index + (type == null ? 0 : type.ordinal() + 1);
   }
}
