package unnamed;

/** Qué hace una alarma de pulso: solo reprogramar, pedir un fix suelto o enviar ya. */
public enum AccionPulso {
  NINGUNA,
  FIX_UNICO,
  ENVIAR
}
