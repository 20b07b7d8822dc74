/*
 * Renders a screen of copyable integration snippets for several languages, filled in with the
 * current app's name, owner key and version from the view model's UI state. A local
 * selected-language state decides which snippet and description the when-expression builds, and
 * the chips in two rows set that state. The chosen snippet is shown in a monospace box inside a
 * card. The copy button puts that same codeText on the system clipboard, so the text shown and the
 * text copied are always the same. The screen recomposes whenever uiState emits or the selection
 * changes.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.GlassCard
import com.example.ui.components.SectionHeader
import com.example.ui.theme.CyanPrimary
import com.example.ui.theme.DarkBg
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.AppViewModel

@Composable
fun SdkScreen(
    viewModel: AppViewModel,
    modifier: Modifier = Modifier
) {
    // Collecting as state makes each new uiState emission recompose the screen, so the snippets
    // follow changes to the selected app or the app list.
    val uiState by viewModel.uiState.collectAsState()
    // Context is read here during composition because the clipboard and Toast calls run later
    // inside a click lambda, where LocalContext cannot be read.
    val context = LocalContext.current

    // Order matters because the chip rows split this list at index 3. The strings must also match
    // the when-branch labels exactly: an entry without its own branch, such as "Go", falls through
    // to the else branch and shows the REST request text.
    val languages = listOf("C++", "C#", "Python", "Android / Kotlin", "Go", "REST")
    // remember keeps the selection across recompositions but not across configuration changes,
    // since it is not rememberSaveable. The initial value "C++" makes the first chip start
    // selected.
    var selectedLang by remember { mutableStateOf("C++") }

    // The column scrolls vertically because the header, two chip rows and a long code card can be
    // taller than the screen. spacedBy puts 16dp between each child.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SectionHeader(title = "Official Software SDKs", subtitle = "Native client libraries for NOVA GUARD application protection")

        // Tabs selection
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // take(3) yields C++, C# and Python. Each chip compares its own label with
            // selectedLang, so exactly one chip across both rows shows as selected.
            languages.take(3).forEach { lang ->
                FilterChip(
                    selected = selectedLang == lang,
                    onClick = { selectedLang = lang },
                    label = { Text(lang) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CyanPrimary,
                        selectedLabelColor = DarkBg
                    )
                )
            }
        }
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // drop(3) yields the remaining three labels, so the two rows together show every
            // language once.
            languages.drop(3).forEach { lang ->
                FilterChip(
                    selected = selectedLang == lang,
                    onClick = { selectedLang = lang },
                    label = { Text(lang) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = CyanPrimary,
                        selectedLabelColor = DarkBg
                    )
                )
            }
        }

        // Uses the selected app first and otherwise the first app in the list. With no selection
        // and an empty list, currentApp is null and every value below takes its literal fallback.
        val currentApp = uiState.selectedApp ?: uiState.apps.firstOrNull()
        val codeName = currentApp?.displayName ?: "YOUR_APP_NAME"
        // takeIf turns a blank owner key into null, so the chain falls through to the signed-in
        // user's ownerId. For example, an app whose displayOwnerKey is "  " and a user whose
        // ownerId is "abc" give "abc".
        val codeOwnerId = currentApp?.displayOwnerKey?.takeIf { it.isNotBlank() } 
            ?: uiState.currentUser?.ownerId ?: "YOUR_OWNER_ID"
        // The version falls back to "1.0" when there is no app.
        val codeVersion = currentApp?.displayVersion ?: "1.0"

        // Destructures a Pair built with `to`: the first value is the snippet text and the second
        // is the one-line description shown above it.
        val (codeText, description) = when (selectedLang) {
            "C++" -> {
                // The values are interpolated into the raw string each time this runs. trimIndent
                // drops the blank first and last lines, and because the body lines start at column
                // 0, no other indentation is removed.
                val code = """
#include <iostream>
#include "nova_guard.hpp"

int main() {
    NovaGuard::Client client("$codeName", "$codeOwnerId", "••••••••", "$codeVersion");
    client.init();
    
    if (client.license("YOUR-LICENSE-KEY")) {
        std::cout << "Authentication successful! User: " << client.user.username << std::endl;
    } else {
        std::cout << "License validation failed: " << client.response.message << std::endl;
    }
    return 0;
}
                """.trimIndent()
                code to "First-class C++ SDK with anti-debugging, memory obfuscation, and HWID binding."
            }
            "C#" -> {
                // Inside this raw string, ${'$'} emits a literal dollar sign, so the C#
                // interpolated-string prefix appears as written instead of being parsed as a
                // Kotlin template.
                val code = """
using NovaGuard;

namespace MyApp {
    class Program {
        static void Main(string[] args) {
            var auth = new AuthApp("$codeName", "$codeOwnerId", "••••••••", "$codeVersion");
            auth.Init();
            
            if (auth.License("YOUR-LICENSE-KEY")) {
                Console.WriteLine(${'$'}"Welcome {auth.User.Username}!");
            } else {
                Console.WriteLine("Invalid license: " + auth.Response.Message);
            }
        }
    }
}
                """.trimIndent()
                code to ".NET / C# library supporting WinForms, WPF, and Console desktop applications."
            }
            "Python" -> {
                val code = """
import requests

class NovaGuard:
    def __init__(self, name="$codeName", ownerid="$codeOwnerId", version="$codeVersion"):
        self.url = "https://service.example/api/1.2/"
        self.name = name
        self.ownerid = ownerid
        self.version = version

    def init(self):
        resp = requests.post(self.url, data={
            "type": "init",
            "name": self.name,
            "ownerid": self.ownerid,
            "version": self.version
        })
        return resp.json()
                """.trimIndent()
                code to "Python integration wrapper for automation, testing, and multi-platform tools."
            }
            "Android / Kotlin" -> {
                // The form fields are the same four keys as the Python init payload: type, name,
                // ownerid and version.
                val code = """
val client = OkHttpClient()
val requestBody = FormBody.Builder()
    .add("type", "init")
    .add("name", "$codeName")
    .add("ownerid", "$codeOwnerId")
    .add("version", "$codeVersion")
    .build()

val request = Request.Builder()
    .url("https://service.example/api/1.2/")
    .post(requestBody)
    .build()
                """.trimIndent()
                code to "Direct Android & Java client connecting with HTTPS TLS verification."
            }
            else -> {
                // This is the fallback branch, so it renders for "REST" and for any label with no
                // case of its own.
                val code = """
POST https://service.example/api/1.2/
Content-Type: application/x-www-form-urlencoded

type=init&name=$codeName&ownerid=$codeOwnerId&version=$codeVersion
                """.trimIndent()
                code to "Language-agnostic REST endpoint with HTTPS response verification."
            }
        }

        // The card header pairs the selected language label with a copy button, followed by the
        // description and the code box.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("$selectedLang Implementation", color = TextPrimary, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // The lambda captures codeText from this composition, so it copies exactly the
                // snippet currently on screen. "Code" is only the ClipData label, not the copied
                // content. The Toast confirms the copy, which would otherwise give no visible
                // feedback.
                IconButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Code", codeText))
                    Toast.makeText(context, "Code copied", Toast.LENGTH_SHORT).show()
                }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null, tint = CyanPrimary)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))
            Text(description, color = TextSecondary, style = MaterialTheme.typography.bodySmall)

            Spacer(modifier = Modifier.height(12.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = DarkBg,
                border = BorderStroke(1.dp, DarkBorder)
            ) {
                // Monospace at 11sp with a 16sp line height keeps code columns aligned. The box
                // has no horizontal scroll, so long lines wrap inside the card width.
                Text(
                    text = codeText,
                    modifier = Modifier.padding(12.dp),
                    color = TextPrimary,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 16.sp
                    )
                )
            }
        }
    }
}
