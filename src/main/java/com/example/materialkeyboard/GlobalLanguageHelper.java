/*
 * Looks up display labels written in Portuguese and returns a replacement label, mostly
 * Indonesian, from a fixed table built once when the class loads. Callers pass a source label to
 * translate and get back either its entry from the table or the same label unchanged, so text
 * without an entry still shows. The table is only written in the static block and only read
 * afterwards.
 */
package com.example.materialkeyboard;

import java.util.HashMap;
import java.util.Map;

public class GlobalLanguageHelper {

    /**
     * Keys must match the source label exactly, including case, accents and spacing, because
     * lookup is a plain HashMap get. For example "Sons" and "Sons e vibração" are separate keys,
     * and "sons" finds nothing.
     */
    private static final Map<String, String> ID_MAP = new HashMap<>();

    static {
        // Config Main Hubs
        ID_MAP.put("Configurações", "Pengaturan");
        ID_MAP.put("Aparência", "Tampilan & Gaya");
        ID_MAP.put("Tema", "Tema Keyboard");
        ID_MAP.put("Temas", "Daftar Tema");
        ID_MAP.put("Idiomas", "Bahasa & Kamus");
        ID_MAP.put("Teclas", "Tata Letak Tombol");
        ID_MAP.put("Digitação", "Pengetikan & Koreksi");
        ID_MAP.put("Sons e vibração", "Suara & Getar");
        ID_MAP.put("Sons", "Efek Suara");
        ID_MAP.put("Animações", "Animasi & Efek Pemandangan");
        
        // Toolbar management
        ID_MAP.put("Barra de ferramentas", "Bilah Alat Toolbar");
        // Matches only the bare label "Barra"; a longer label that starts with it, such as "Barra
        // de ferramentas", uses its own entry above.
        ID_MAP.put("Barra", "Bilah Toolbar");
        ID_MAP.put("Posicionar as teclas", "Atur Tata Letak Toolbar & Keycaps");
        ID_MAP.put("Posicionar Keycaps", "Atur Posisi Keycaps");
        ID_MAP.put("Arraste uma tecla sobre outra para trocar", "Seret tombol ke tombol lain untuk menukar posisi");
        ID_MAP.put("Na barra", "Tombol di Toolbar Utama");
        ID_MAP.put("Ocultos", "Tombol Tersembunyi");
        ID_MAP.put("Restaurar", "Pulihkan Bawaan");
        ID_MAP.put("Concluído", "Selesai");
        ID_MAP.put("Voltar", "Kembali");
        ID_MAP.put("Ocultar", "Sembunyikan");

        // Panels Tabs
        ID_MAP.put("Tudo", "All");
        // An entry whose value equals its key gives the same output as having no entry, since
        // translate falls back to the input anyway.
        ID_MAP.put("Kalkulator", "Kalkulator");

        // Sub-menu specific options
        ID_MAP.put("Atur Bar", "Atur Bar");
        ID_MAP.put("Atur Keycaps", "Atur Keycaps");
        ID_MAP.put("Avançado", "Pengaturan Lanjutan");
        ID_MAP.put("Sobre", "Tentang ZBoard");
        ID_MAP.put("Ajuda", "Bantuan & Masukan");
        ID_MAP.put("Atualizações", "Pembaruan Aplikasi");
        ID_MAP.put("Patches", "Patch & Modifikasi");

        // clipboard
        ID_MAP.put("Área de transferência", "Papan Klip (Clipboard)");
        ID_MAP.put("Limpar", "Hapus Riwayat");
        ID_MAP.put("Colar", "Tempel Teks");
        ID_MAP.put("Apagar item", "Hapus item");
        ID_MAP.put("Pin item", "Sematkan Pin");
        ID_MAP.put("Pinned", "Disematkan");
        ID_MAP.put("Todos", "Semua");
        ID_MAP.put("Texto", "Teks");
        ID_MAP.put("Imagens", "Gambar");
        ID_MAP.put("Copiar", "Salin");
        ID_MAP.put("Recortar", "Potong");
        ID_MAP.put("Selecionar tudo", "Pilih Semua");

        // Text Shortcuts
        ID_MAP.put("Pintasan Teks (Shortcuts)", "Pintasan Teks (Text Expansion)");
        ID_MAP.put("Pintasan teks & Kalkulator inline", "Pintasan teks otomatis & Kalkulator inline");
        ID_MAP.put("Adicionar atalho", "Tambah Pintasan Teks");
        ID_MAP.put("Atalho", "Pintasan (cth: !rek)");
        ID_MAP.put("Texto expandido", "Teks Pengganti (cth: BCA 12345678)");
        ID_MAP.put("Salvar", "Simpan");
        ID_MAP.put("Cancelar", "Batal");
        ID_MAP.put("Excluir", "Hapus");

        // Inline Calculator
        ID_MAP.put("Kalkulator Inline", "Kalkulator Inline");
        ID_MAP.put("Hitung rumus matematika otomatis saat mengetik tanda =",
                "Hitung operasi hitung otomatis saat mengetik tanda =");

        // Inner custom menu sliders
        ID_MAP.put("Imagem de fundo", "Gambar latar belakang");
        ID_MAP.put("Vídeo de fundo", "Video Latar Belakang");
        ID_MAP.put("Pré-visualização", "Pratinjau");
        ID_MAP.put("Tamanho do popup", "Ukuran Popup Tombol");
        ID_MAP.put("Formato do popup", "Bentuk Gaya Popup");
        ID_MAP.put("Toque nas teclas para ver o popup", "Ketuk tombol untuk mencoba efek popup keycaps");
        ID_MAP.put("Digite aqui para sentir as animações", "Ketik di sini untuk melihat 100 efek pemandangan");
        ID_MAP.put("Teste aqui", "Ketik di sini");
        ID_MAP.put("Bichinhos", "Hewan Animasi Keyboard");
        ID_MAP.put("Mostrar no teclado", "Tampilkan di atas keyboard");
        ID_MAP.put("Tamanho dos bichinhos", "Ukuran hewan animasi");
        ID_MAP.put("Tocar nos bichinhos", "Interaksi sentuh hewan");
        ID_MAP.put("Cachorro", "Anjing");
        ID_MAP.put("Gato", "Kucing");
        ID_MAP.put("Coelho", "Kelinci");
        ID_MAP.put("Restaurar cores", "Atur Ulang Warna Default");
        ID_MAP.put("Cor do corpo", "Warna Tubuh");
        ID_MAP.put("Cor dos detalhes", "Warna Detail");

        // Translator engine
        ID_MAP.put("Tradutor", "Penerjemah Bahasa Otomatis");
        ID_MAP.put("Traduzir", "Terjemahkan");
        ID_MAP.put("Detectar idioma", "Deteksi Otomatis Bahasa");
        ID_MAP.put("Idioma de origem", "Bahasa Sumber");
        ID_MAP.put("Idioma de destino", "Bahasa Tujuan");
        ID_MAP.put("Sim", "Ya");
        ID_MAP.put("Não", "Tidak");
        ID_MAP.put("Ativado", "Aktif");
        ID_MAP.put("Desativado", "Nonaktif");
        // A second put with a key already in the map replaces the earlier value. These repeat
        // earlier pairs with the same values, so lookups are unchanged, but when editing the table
        // the last put for a key is the one that counts.
        ID_MAP.put("Concluído", "Selesai");
        ID_MAP.put("Voltar", "Kembali");
    }

    /**
     * Returns the mapped label, or the input itself when the table has no entry; for example
     * "Salvar" gives "Simpan", while "Salvar tudo" comes back as "Salvar tudo".
     */
    public static String translate(String pt) {
        // A null label becomes an empty string, so this method never returns null.
        if (pt == null) return "";
        String id = ID_MAP.get(pt);
        return id != null ? id : pt;
    }
}
