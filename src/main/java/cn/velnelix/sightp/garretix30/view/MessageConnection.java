/*
 * Builds messages about AR targets and view commands and sends them through the MessageClient the
 * caller supplies. Each sending method creates a new GarreTixDictionary, fills its keys, wraps it
 * in a Message tagged with an id from MessageID, and calls client.send. Apart from the lazily
 * created shared instance, no state is kept between calls. A target can be loaded from a full
 * OCARTarget or from an id whose image bytes are read from the local targets directory.
 */
package cn.velnelix.sightp.garretix30.view;

import android.util.Log;

import cn.velnelix.occlient.LoaderLocalEZP;
import cn.velnelix.occlient.OCARTarget;
import cn.velnelix.occlient.OCUtil;
import cn.garretix.BufferVariant;
import cn.garretix.BufferVariantType;
import cn.garretix.GarreTixDictionary;
import cn.garretix.Message;
import cn.garretix.MessageClient;

public class MessageConnection
{
  private static MessageConnection messageConnection;
  private static Object object = new Object();
  
  /**
   * Synchronized on the class and also on a lock object, so only one instance is ever created even
   * when threads race on the first call.
   */
  public static synchronized MessageConnection getInstent()
  {
    synchronized (object)
    {
      if (messageConnection == null) {
        messageConnection = new MessageConnection();
      }
      return messageConnection;
    }
  }
  
  public void loadTaget(OCARTarget target, MessageClient client)
  {
    GarreTixDictionary dictionary = new GarreTixDictionary();
    dictionary.setString("name", target.getName());
    dictionary.setString("size", target.getSize());
    dictionary.setString("targetId", target.getTargetId());
    dictionary.setString("meta", target.getMeta());
    byte[] image = target.getImage();
    // The image bytes must not be null, because their length is read to size the buffer.
    dictionary.setBufferVariant("image", new BufferVariant(image, image.length, BufferVariantType.Image));
    client.send(new Message(MessageID.LoadTarget.getId(), dictionary));
  }
  
  public void loadTaget(String targetId, MessageClient client)
  {
    GarreTixDictionary dictionary = new GarreTixDictionary();
    dictionary.setString("targetId", targetId);
    // The id is appended directly to the directory path returned here, with no separator added.
    byte[] image = OCUtil.getInstent().readFileContentAsBytes(LoaderLocalEZP.getInstent().getArTagetsFilePath() + targetId);
    dictionary.setBufferVariant("image", new BufferVariant(image, image.length, BufferVariantType.Image));
    client.send(new Message(MessageID.LoadTarget.getId(), dictionary));
  }
  
  public void loadedTaget(String targetId, MessageClient client, MessageLisener<Boolean> lisener)
  {
    GarreTixDictionary dictionary = new GarreTixDictionary();
    dictionary.setString("targetId", targetId);
    // The listener is optional; when present it gets send's result, so a failed send reports
    // false.
    boolean sent = client.send(new Message(MessageID.LoadedTarget.getId(), dictionary));
    if (lisener != null) {
      lisener.over(sent);
    }
  }
  
  public void sendMessageCameraReversal(MessageClient client)
  {
    // The dictionary stays empty: the receiver only needs the message id for this command.
    GarreTixDictionary dictionary = new GarreTixDictionary();
    Log.e("demo_dev", "sendMessageTri");
    client.send(new Message(MessageID.CameraReversal.getId(), dictionary));
  }
  
  public void sendMessageModelCenter(MessageClient client)
  {
    GarreTixDictionary dictionary = new GarreTixDictionary();
    Log.e("demo_dev", "sendMessageTri");
    client.send(new Message(MessageID.ModelCenter.getId(), dictionary));
  }
  
  public void sendMessageOne(MessageClient client) {}
  
  public void sendMessageScreenSwitching(MessageClient client)
  {
    GarreTixDictionary dictionary = new GarreTixDictionary();
    Log.e("demo_dev", "sendMessageTri");
    client.send(new Message(MessageID.VerticalScreenSwitching.getId(), dictionary));
  }
  
  public void sendMessageTow(MessageClient client) {}
  
  public void sendMessageTri(MessageClient client) {}
  
  /**
   * Callback used by loadedTaget to return a result once the send has been attempted.
   */
  public interface MessageLisener<T>
  {
    void over(T result);
  }
}
