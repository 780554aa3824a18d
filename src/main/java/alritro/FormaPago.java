/*
 * Holds four text values, formapago, valor, plazo and tiempo, each with a plain getter and setter;
 * nothing is parsed or checked, and unset fields read as null.
 */
package alritro;

public class FormaPago {
	private String formapago;
	private String valor;
	private String plazo;
	private String tiempo;
	public String getformapago() {
		return formapago;
	}
	public void setformapago(String formapago) {
		this.formapago = formapago;
	}
	public String getvalor() {
		return valor;
	}
	public void setvalor(String valor) {
		this.valor = valor;
	}
	public String getplazo() {
		return plazo;
	}
	public void setplazo(String plazo) {
		this.plazo = plazo;
	}
	public String gettiempo() {
		return tiempo;
	}
	public void settiempo(String tiempo) {
		this.tiempo = tiempo;
	}
}
