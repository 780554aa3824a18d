package alritro;

/**
 * Check digit of the access key, modulo 11. The caller reverses the 48-digit key with
 * invertirCadena and hands the result to obtenerSumaPorDigitos.
 */
public class Modulo11 {

	/**
	 * Only called with digit strings here, so reversing code points and chars gives the same
	 * result.
	 */
	public String invertirCadena(String cadena) {
		return new StringBuilder(cadena).reverse().toString();
	}

	/**
	 * Weights 2 to 7 from the first digit of the reversed key, repeating; the digit is 11 less the
	 * sum modulo 11, where 11 gives 0 and 10 gives 1.
	 */
	public int obtenerSumaPorDigitos(String cadena) {
		int suma = 0;
		for (int i = 0; i < cadena.length(); i++) {
			// The weight cycles 2..7, so index 6 takes 2 again.
			suma += Character.getNumericValue(cadena.charAt(i)) * (2 + i % 6);
		}
		// suma % 11 runs 0..10, so digito is 1..11; a sum of 29 gives 11 - 7 = 4.
		int digito = 11 - suma % 11;
		if (digito == 11) {
			return 0;
		}
		if (digito == 10) {
			return 1;
		}
		return digito;
	}
}
