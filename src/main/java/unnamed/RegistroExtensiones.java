/*
 * Extensions that Transporte walks for each frame; copy-on-write lets socket threads iterate while
 * one is added.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RegistroExtensiones {
  public final List<Extension> lista = new CopyOnWriteArrayList<>();

  public void agregar(Extension extension) {
    lista.add(extension);
  }
}
