/*
 * Event payload for a received quick command, carrying the command name, its serializer and one of
 * two data forms. One form is the raw bytes taken from a request-response link. The other is a
 * ByteArrayList given with an explicit command name. Each constructor fills only its own fields
 * and leaves the other form null, so listeners can tell the kind of event by which getter returns
 * non-null.
 */
package Communication;

import Common.ByteArrayList;

import Communication.Tcp.RequestResponseLink;

import java.util.EventObject;

public final class QuickCommandReceivedEventObject extends EventObject
{

   private static final long serialVersionUID = 5516075349620613482L;

   private final byte[] __ByteData;

   private final ByteArrayList __ByteList;

   private final IQuickCommandSerializer __Serializer;

   private final String __Command;

   private final RequestResponseLink __RequestResponseLink;

   public QuickCommandReceivedEventObject(Object source, RequestResponseLink requestResponseLink,
            IQuickCommandSerializer serializer)
   {
      super(source);

      if (requestResponseLink == null)
      {
         throw new IllegalArgumentException("requestResponseLink");
      }

      if (serializer == null)
      {
         throw new IllegalArgumentException("serializer");
      }

      this.__RequestResponseLink = requestResponseLink;
      // Command name and raw bytes are read from the link once, at construction.
      this.__Command = this.__RequestResponseLink.CommandName();
      this.__ByteData = this.__RequestResponseLink.CommandData();
      this.__ByteList = null;
      this.__Serializer = serializer;
   }

   /**
    * The boolean parameter is never read. In this form ByteData and RequestResponseLink return
    * null, and an empty command name is rejected.
    */
   public QuickCommandReceivedEventObject(Object source, String command, ByteArrayList byteList,
            IQuickCommandSerializer serializer, boolean notUsed)
   {

      super(source);

      if (byteList == null)
      {
         throw new IllegalArgumentException("byteList");
      }

      if (command == null || command.length() == 0)
      {
         throw new IllegalArgumentException("command");
      }

      if (serializer == null)
      {
         throw new IllegalArgumentException("formatter");
      }

      this.__Command = command;
      this.__ByteData = null;
      this.__ByteList = byteList;
      this.__Serializer = serializer;
      this.__RequestResponseLink = null;
   }

   public final byte[] ByteData()
   {
      return this.__ByteData;
   }

   public final ByteArrayList ByteList()
   {
      return this.__ByteList;
   }

   public final IQuickCommandSerializer Serializer()
   {
      return this.__Serializer;
   }

   public final String Command()
   {
      return this.__Command;
   }

   public final RequestResponseLink RequestResponseLink()
   {
      return this.__RequestResponseLink;
   }
}
